/*
 * Pairs a RideHistoryItem with a millisecond update time and a deleted flag.
 */
package com.welnotix.offerreader.data

data class SyncableRideRecord(
    val item: RideHistoryItem,
    val updatedAtMs: Long,
    val deleted: Boolean
)
