/*
 * Thresholds for VIP offers; a non-positive threshold disables that criterion.
 */
package com.welnotix.offerreader.core.calculator

data class VipAlertRule(
    val enabled: Boolean = false,
    val minGrossPerKm: Double = 2.0,
    val minOfferValueBrl: Double = 0.0,
    val requireBothCriteria: Boolean = true
)
