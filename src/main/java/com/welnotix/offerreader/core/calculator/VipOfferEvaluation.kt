/*
 * Outcome of a VIP check: which criteria matched, plus a display reason.
 */
package com.welnotix.offerreader.core.calculator

data class VipOfferEvaluation(
    val isVip: Boolean,
    val matchedGrossPerKm: Boolean = false,
    val matchedOfferValue: Boolean = false,
    val reason: String? = null
)
