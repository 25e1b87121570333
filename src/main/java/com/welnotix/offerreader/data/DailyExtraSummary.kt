/*
 * Holds a count of extra earnings with their summed amount in BRL.
 */
package com.welnotix.offerreader.data

data class DailyExtraSummary(
    val count: Int,
    val totalBrl: Double
)
