/*
 * Holds a total split between two payment methods, with flags for validity, first-method-only
 * payment and excess.
 */
package com.welnotix.offerreader.data

data class PaymentSplitCalculation(
    val totalBrl: Double,
    val firstMethod: String,
    val firstAmountBrl: Double,
    val secondMethod: String,
    val secondAmountBrl: Double,
    val isValidSplit: Boolean = false,
    val isFullFirstMethod: Boolean = false,
    val exceedsTotal: Boolean = false
)
