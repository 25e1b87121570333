/*
 * Runs CloudSyncManager.performSyncInternal for the bound context with the first flag true and the
 * second false, then hands its result to the callback if one was given.
 */
package com.welnotix.offerreader.sync

import android.content.Context

/**
 * Lambda binding to a `Context` and optional callback for CloudSyncManager's shift-state sync coroutine.
 */
internal class CloudSyncManagerSyncShiftStateLambda(
    private val appCtx: Context,
    private val onComplete: ((SyncRunResult) -> Unit)?,
) {
    suspend operator fun invoke() {
        val result = CloudSyncManager.performSyncInternal(appCtx, true, false)
        onComplete?.invoke(result)
    }
}
