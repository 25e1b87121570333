/*
 * Turns stored settings into usable text. sanitize bounds and defaults every field, and
 * resolvedPresets builds three numbered, iconed presets from the sanitized copy.
 * prepareMessageToCopy expands the greeting tag using the current hour.
 */
package com.welnotix.offerreader.data

import java.util.Calendar

object QuickMessageSpecs {
    const val GREETING_TAG = "#saudação"
    private val GREETING_REGEX = Regex("#sauda[çc][ãa]o", RegexOption.IGNORE_CASE)

    fun currentHourOfDay(): Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

    /**
     * Hours 5–11 and 12–17 get the first two greetings. Everything else gets the last one,
     * including 0–4 and out-of-range values.
     */
    fun greetingForHour(hourOfDay: Int): String = when (hourOfDay) {
        in 5..11 -> "Bom dia"
        in 12..17 -> "Boa tarde"
        else -> "Boa noite"
    }

    fun expandPlaceholders(rawText: String, hourOfDay: Int = currentHourOfDay()): String {
        if (!rawText.contains('#')) return rawText
        val greeting = greetingForHour(hourOfDay)
        // The greeting follows the tag's capitalisation, or is capitalised at a sentence start
        return GREETING_REGEX.replace(rawText) { match ->
            val tagText = match.value.drop(1)
            // The second check rejects text with no cased letters. For example, "SAUDAÇÃO" at hour
            // 14 becomes "BOA TARDE".
            val isAllCaps = tagText == tagText.uppercase() && tagText != tagText.lowercase()
            val isInitialCap = tagText.firstOrNull()?.isUpperCase() == true
            when {
                isAllCaps -> greeting.uppercase()
                isInitialCap -> greeting
                isSentenceStart(rawText, match.range.first) -> greeting
                else -> greeting.lowercase()
            }
        }
    }

    /**
     * Walks back over whitespace from the tag. A line break or the start of the text counts as a
     * sentence start; otherwise the previous character must be listed punctuation or a dash. So
     * "Olá! #saudação" is true and "Olá #saudação" false.
     */
    private fun isSentenceStart(text: String, index: Int): Boolean {
        var i = index - 1
        while (i >= 0 && text[i].isWhitespace()) {
            if (text[i] == '\n' || text[i] == '\r') return true
            i--
        }
        if (i < 0) return true
        return text[i] in charArrayOf('.', '!', '?', ':', '—', '-')
    }

    /**
     * Labels are trimmed, cut to 22 characters, and replaced by defaults when empty. Texts fall
     * back only when null and are capped at 500. A blank messageText stays blank.
     */
    fun sanitize(raw: QuickMessageSettings): QuickMessageSettings {
        return QuickMessageSettings(
            enabled = raw.enabled,
            messageText = raw.messageText.trim().take(500),
            preset1Label = raw.preset1Label?.trim()?.take(22)?.takeIf { it.isNotEmpty() } ?: QuickMessageSettings.DEFAULT_PRESET1_LABEL,
            preset1Text = (raw.preset1Text ?: QuickMessageSettings.DEFAULT_PRESET1_TEXT).trim().take(500),
            preset2Label = raw.preset2Label?.trim()?.take(22)?.takeIf { it.isNotEmpty() } ?: QuickMessageSettings.DEFAULT_PRESET2_LABEL,
            preset2Text = (raw.preset2Text ?: QuickMessageSettings.DEFAULT_PRESET2_TEXT).trim().take(500),
            preset3Label = raw.preset3Label?.trim()?.take(22)?.takeIf { it.isNotEmpty() } ?: QuickMessageSettings.DEFAULT_PRESET3_LABEL,
            preset3Text = (raw.preset3Text ?: QuickMessageSettings.DEFAULT_PRESET3_TEXT).trim().take(500)
        )
    }

    fun resolvedPresets(raw: QuickMessageSettings): List<QuickMessagePreset> {
        val s = sanitize(raw)
        return listOf(
            QuickMessagePreset(1, "🚗", s.preset1Label ?: QuickMessageSettings.DEFAULT_PRESET1_LABEL, s.preset1Text ?: ""),
            QuickMessagePreset(2, "📍", s.preset2Label ?: QuickMessageSettings.DEFAULT_PRESET2_LABEL, s.preset2Text ?: ""),
            QuickMessagePreset(3, "⏳", s.preset3Label ?: QuickMessageSettings.DEFAULT_PRESET3_LABEL, s.preset3Text ?: "")
        )
    }

    fun prepareMessageToCopy(settings: QuickMessageSettings, hourOfDay: Int = currentHourOfDay()): String? {
        if (!settings.enabled) return null
        // Returns null when the feature is disabled or the message is blank.
        val base = settings.messageText.trim().takeIf { it.isNotEmpty() } ?: return null
        return expandPlaceholders(base, hourOfDay)
    }
}
