/*
 * Stores the VIP alert preferences with their defaults and turns them into a VipAlertRule for
 * evaluation.
 */
package com.welnotix.offerreader.data

import com.welnotix.offerreader.core.calculator.VipAlertRule

data class VipAlertSettings(
    val enabled: Boolean = false,
    val minGrossPerKm: Double = 2.0,
    val minOfferValueBrl: Double = 0.0,
    val requireBothCriteria: Boolean = true,
    val playChime: Boolean = true
) {
    /**
     * Copies every field except playChime, which the rule never receives.
     */
    fun toRule(): VipAlertRule = VipAlertRule(
        enabled = enabled,
        minGrossPerKm = minGrossPerKm,
        minOfferValueBrl = minOfferValueBrl,
        requireBothCriteria = requireBothCriteria
    )
}
