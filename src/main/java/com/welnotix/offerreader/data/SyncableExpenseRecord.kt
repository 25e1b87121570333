/*
 * Pairs a driver expense with an update timestamp and a deletion flag.
 */
package com.welnotix.offerreader.data

data class SyncableExpenseRecord(
    val item: DriverExpense,
    val updatedAtMs: Long,
    val deleted: Boolean
)
