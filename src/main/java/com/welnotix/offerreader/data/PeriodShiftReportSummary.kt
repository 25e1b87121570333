/*
 * Holds one report for a date range of shifts as a single immutable value: the period bounds and
 * label, counts of shifts and offers, time and GPS distance totals, ride, extra and cancellation
 * revenue, expenses and net profit, averages, per-category, weekday, time-slot and daily
 * breakdowns, and the individual shift reports.
 */
package com.welnotix.offerreader.data

/**
 * As a data class, equality and copy cover every constructor property, lists included. The
 * averages and the best weekday and time slot are nullable, so callers must handle null.
 * paymentBreakdown is the only property with a default, so callers may leave it out.
 */
data class PeriodShiftReportSummary(
    val startDateMs: Long,
    val endDateMs: Long,
    val periodLabel: String,
    val generatedAtMs: Long,
    val driverName: String?,

    val daysWithActivity: Int,
    val shiftsCount: Int,
    val includesActiveShift: Boolean,

    val totalActiveMs: Long,
    val totalMealBreakMs: Long,
    val totalKmGps: Double,

    val acceptedCount: Int,
    val rejectedCount: Int,
    val canceledCount: Int,

    val ridesRevenueBrl: Double,
    val extraEarningsCount: Int,
    val extraEarningsBrl: Double,
    val cancellationFeesCount: Int,
    val cancellationFeesBrl: Double,
    val totalRevenueBrl: Double,

    val expensesCount: Int,
    val totalExpensesBrl: Double,
    val realNetProfitBrl: Double,

    val avgPerKm: Double?,
    val avgPerHour: Double?,
    val avgPerActiveDay: Double?,
    val avgTicketBrl: Double?,
    val estimatedCostPerKm: Double,
    val estimatedCostBrl: Double,
    val estimatedNetBrl: Double,

    val extrasByCategory: List<Pair<String, Double>>,
    val expensesByCategory: List<Pair<String, Double>>,
    val weekdayStats: List<WeekdayPerformanceRow>,
    val bestWeekday: WeekdayPerformanceRow?,
    val timeSlotStats: List<TimeSlotPerformanceRow>,
    val bestTimeSlot: TimeSlotPerformanceRow?,
    val dailyRows: List<PeriodDayRow>,

    val shifts: List<ShiftReport>,
    val paymentBreakdown: PaymentBreakdownSummary = PaymentBreakdownSummary()
)
