/*
 * Holds a count of accepted items with their summed revenue in BRL.
 */
package com.welnotix.offerreader.data

data class DailyAcceptedSummary(
    val acceptedCount: Int,
    val totalRevenueBrl: Double
)
