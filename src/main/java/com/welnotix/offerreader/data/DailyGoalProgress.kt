/*
 * Holds one snapshot of daily-goal progress: target, revenue, percents, remaining or exceeded
 * amounts.
 */
package com.welnotix.offerreader.data

data class DailyGoalProgress(
    val enabled: Boolean,
    val targetAmountBrl: Double,
    val currentRevenueBrl: Double,
    val percent: Int,
    val barPercent: Int,
    val remainingBrl: Double,
    val exceededByBrl: Double,
    val reached: Boolean
)
