/*
 * Pairs a ShiftReport with a millisecond update time and a deleted flag.
 */
package com.welnotix.offerreader.data

data class SyncableShiftReportRecord(
    val item: ShiftReport,
    val updatedAtMs: Long,
    val deleted: Boolean
)
