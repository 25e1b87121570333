/*
 * Combines ride and extra revenue into one rounded daily total.
 */
package com.welnotix.offerreader.data

import kotlin.math.roundToInt

data class DailyTotalRevenueSummary(
    val acceptedRidesCount: Int,
    val ridesRevenueBrl: Double,
    val extraCount: Int,
    val extraRevenueBrl: Double
) {
    /**
     * Rounds the sum to cents, e.g. 12.3 + 0.456 gives 12.76.
     */
    val totalRevenueBrl: Double
        get() = ((ridesRevenueBrl + extraRevenueBrl) * 100.0).roundToInt() / 100.0
}
