package com.welnotix.offerreader.data

/** Uma linha por dia no relatório. */
data class PeriodDayRow(
    val dayKey: String,
    val displayDate: String,
    val shiftsCount: Int,
    val activeMs: Long,
    val mealBreakMs: Long,
    val kmGps: Double,
    val acceptedCount: Int,
    val rejectedCount: Int,
    val canceledCount: Int,
    val ridesRevenueBrl: Double,
    val extrasRevenueBrl: Double,
    val cancellationFeesBrl: Double,
    val totalRevenueBrl: Double,
    val expensesBrl: Double = 0.0,
    val netRealBrl: Double = totalRevenueBrl,
    val avgPerKm: Double?,
    val avgPerHour: Double?
)
