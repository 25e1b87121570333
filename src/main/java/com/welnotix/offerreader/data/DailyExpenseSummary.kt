/*
 * Pairs a count of expenses with their summed total in BRL.
 */
package com.welnotix.offerreader.data

data class DailyExpenseSummary(val count: Int, val totalBrl: Double)
