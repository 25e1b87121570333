/*
 * Holds one time slot's accepted rides, revenue, distance and minutes, with per-km and per-hour
 * averages that may be null.
 */
package com.welnotix.offerreader.data

data class TimeSlotPerformanceRow(
    val slotIndex: Int,
    val label: String,
    val shortLabel: String,
    val acceptedRides: Int,
    val totalRevenueBrl: Double,
    val totalDistanceKm: Double,
    val totalMinutes: Int,
    val avgPerKm: Double?,
    val avgPerHour: Double?
)
