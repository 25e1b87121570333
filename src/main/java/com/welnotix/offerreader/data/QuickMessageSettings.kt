/*
 * Holds the quick-message configuration: an on/off switch, a free-form message and three
 * label/text presets. A null preset means "use the default", and QuickMessageSpecs.sanitize
 * resolves it.
 */
package com.welnotix.offerreader.data

data class QuickMessageSettings(
    val enabled: Boolean = true,
    val messageText: String = "",
    val preset1Label: String? = DEFAULT_PRESET1_LABEL,
    val preset1Text: String? = DEFAULT_PRESET1_TEXT,
    val preset2Label: String? = DEFAULT_PRESET2_LABEL,
    val preset2Text: String? = DEFAULT_PRESET2_TEXT,
    val preset3Label: String? = DEFAULT_PRESET3_LABEL,
    val preset3Text: String? = DEFAULT_PRESET3_TEXT
) {
    /**
     * These defaults are reused by sanitize when a preset label is empty or a preset text is null.
     */
    companion object {
        const val DEFAULT_PRESET1_LABEL = "A caminho"
        const val DEFAULT_PRESET1_TEXT = "Olá! Já estou a caminho do local de embarque."
        const val DEFAULT_PRESET2_LABEL = "Cheguei"
        const val DEFAULT_PRESET2_TEXT = "Olá! Cheguei no local de embarque, estou aguardando."
        const val DEFAULT_PRESET3_LABEL = "Aguardando"
        const val DEFAULT_PRESET3_TEXT = "Olá! Estou aguardando próximo ao ponto marcado. Qualquer coisa me avise por aqui."
    }
}
