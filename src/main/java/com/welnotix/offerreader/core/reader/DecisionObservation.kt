package com.welnotix.offerreader.core.reader

/**
 * Decisão observada em uma leitura, com a origem ([source]) e a confiança da observação.
 */
data class DecisionObservation(
    val decision: ObservedDriverDecision,
    val source: String,
    val confidence: Double,
    val isRadarMatchClick: Boolean = false
)
