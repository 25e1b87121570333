/*
 * Records one timestamped extra earning with its category and BRL amount; shiftId is optional.
 */
package com.welnotix.offerreader.data

data class ExtraEarning(
    val id: String,
    val timestampMs: Long,
    val shiftId: String? = null,
    val category: String,
    val description: String = "",
    val amountBrl: Double
)
