/*
 * One expense in reais; shiftId stays null when no shift was active.
 */
package com.welnotix.offerreader.data

data class DriverExpense(
    val id: String,
    val timestampMs: Long,
    val shiftId: String? = null,
    val category: String,
    val description: String = "",
    val amountBrl: Double
)
