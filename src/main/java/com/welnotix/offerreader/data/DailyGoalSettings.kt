/*
 * Daily revenue goal in reais, on by default, with an optional voice alert when it is reached.
 */
package com.welnotix.offerreader.data

data class DailyGoalSettings(
    val enabled: Boolean = true,
    val targetAmountBrl: Double = 300.0,
    val voiceAlertOnReached: Boolean = true
)
