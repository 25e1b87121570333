/*
 * Pairs an ExtraEarning with a millisecond update time and a deleted flag.
 */
package com.welnotix.offerreader.data

data class SyncableExtraRecord(
    val item: ExtraEarning,
    val updatedAtMs: Long,
    val deleted: Boolean
)
