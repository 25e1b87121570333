package com.welnotix.offerreader.data

/**
 * Linha de desempenho por dia da semana (corridas aceitas).
 */
data class WeekdayPerformanceRow(
    val dayOfWeek: Int,
    val label: String,
    val shortLabel: String,
    val acceptedRides: Int,
    val totalRevenueBrl: Double,
    val totalDistanceKm: Double,
    val totalMinutes: Int,
    val avgPerKm: Double?,
    val avgPerHour: Double?
)
