package com.welnotix.offerreader.core.dynamic

import com.google.gson.annotations.SerializedName

/**
 * Regras de reconhecimento de um modelo de tela.
 */
data class ScreenModelRules(
    
    // Palavras-chave que TODAS devem aparecer no OCR para a tela ser reconhecida.
    // Ex: ["Viagem de", "min", "km"] para Uber
    @SerializedName("required_anchors")
    val requiredAnchors: List<String> = emptyList(),
    
    // Palavras-chave adicionais (confirmam o modelo mas não bloqueiam)
    @SerializedName("optional_anchors")
    val optionalAnchors: List<String> = emptyList(),
    
    // Linhas que DEVEM ser ignoradas durante a extração (regex)
    // Ex: ["Pagamento a cada", "Agendado"]
    @SerializedName("exclude_line_patterns")
    val excludeLinePatterns: List<String> = emptyList(),
    
    // Padrão regex para detectar o valor da corrida
    // Ex: "R\$\s*(\d+[.,]\d{2})"
    @SerializedName("fare_regex")
    val fareRegex: String = "R\\$\\s*([0-9lI|Oo]+(?:[.,][0-9lI|Oo]{1,2})?)",
    
    // Padrão regex para a linha de busca (pickup) da Uber: "6 min (1,8 km)"
    @SerializedName("pickup_regex")
    val pickupRegex: String = "(?i)^(?:(?:(\\d+)\\s*h(?:oras?)?\\s*)?(\\d+)\\s*min(?:utos?)?)\\s*\\(\\s*([\\d.,]+)\\s*(km|m)\\s*\\)$",
    
    // Padrão regex para a linha de viagem da Uber: "Viagem de 10 min (5,4 km)"
    @SerializedName("trip_regex")
    val tripRegex: String = "(?i)^(?:viagem\\s+de\\s+)?(?:(?:(\\d+)\\s*h(?:oras?)?\\s*)?(\\d+)\\s*min(?:utos?)?)\\s*\\(\\s*([\\d.,]+)\\s*(km|m)\\s*\\)$",
    
    // Padrão para "Est. de R$ X,XX/km" (InDrive)
    @SerializedName("est_per_km_regex")
    val estPerKmRegex: String? = "(?i)est\\.?\\s*de\\s*r\\$\\s*([0-9lI|Oo]+[.,][0-9lI|Oo]{1,2})\\s*/\\s*km",
    
    // Padrão para bônus (InDrive: "+R$ X,XX incluído")
    @SerializedName("bonus_regex")
    val bonusRegex: String? = "(?i)\\+\\s*r\\$\\s*([0-9]+[.,][0-9]{2})\\s*inclu[ií]d[oa]",
    
    // Altura mínima relativa do badge de valor em relação à média do card.
    @SerializedName("min_fare_height_ratio")
    val minFareHeightRatio: Double = 1.6,
    
    // Em que região da tela o card aparece: "TOP", "MIDDLE", "BOTTOM", "ANY"
    @SerializedName("card_position_hint")
    val cardPositionHint: String = "ANY"
)
