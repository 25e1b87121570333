/*
 * Records an automatic decision for a history entry; the decision label defaults from accepted.
 */
package com.welnotix.offerreader.engine

data class AutoDecisionEvent(
    val historyId: String,
    val accepted: Boolean,
    val offerValue: Double?,
    val source: String,
    val decision: String = if (accepted) "ACEITA" else "RECUSADA",
    val platform: String = "uber"
)
