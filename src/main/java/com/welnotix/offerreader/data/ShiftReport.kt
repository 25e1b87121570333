/*
 * Holds one shift's start and end times, active time, GPS distance, offer counts and revenue, plus
 * extra earnings, meal-break time and expenses, and derives the real net profit from them.
 */
package com.welnotix.offerreader.data

import kotlin.math.roundToInt

/**
 * Relatório da jornada.
 */
data class ShiftReport(
    val id: String,
    val startedAtMs: Long,
    val endedAtMs: Long,
    val totalActiveMs: Long,
    val totalKmGps: Double,
    val acceptedCount: Int,
    val rejectedCount: Int,
    val pendingCount: Int,
    val totalRevenueBrl: Double,
    val avgPerKm: Double?,
    val avgPerHour: Double?,
    // Tracking detalhado de lucro real
    val ridesRevenueBrl: Double = 0.0,
    val extraEarningsCount: Int = 0,
    val extraEarningsBrl: Double = 0.0,
    val totalMealBreakMs: Long = 0L,
    val expensesCount: Int = 0,
    val expensesBrl: Double = 0.0
) {
    /**
     * Revenue minus expenses, rounded to cents: 150.0 and 32.456 give 11754.4 cents, rounded to
     * 11754, so 117.54.
     */
    val realNetProfitBrl: Double
        get() = ((totalRevenueBrl - expensesBrl) * 100.0).roundToInt() / 100.0
}
