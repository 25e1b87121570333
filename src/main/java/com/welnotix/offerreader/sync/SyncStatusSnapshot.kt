/*
 * Snapshot of sync state; its defaults describe an idle, never-synced state with no error.
 */
package com.welnotix.offerreader.sync

data class SyncStatusSnapshot(
    val isSyncing: Boolean = false,
    val lastSyncAtMs: Long = 0L,
    val pendingCount: Int = 0,
    val statusText: String = "Não sincronizado",
    val lastError: String? = null
)
