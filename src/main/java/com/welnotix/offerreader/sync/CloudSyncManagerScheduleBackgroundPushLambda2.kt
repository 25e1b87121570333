/*
 * Waits 1.8 seconds, then runs CloudSyncManager.performSyncInternal for the bound context with
 * both flags false, discarding the returned result.
 */
package com.welnotix.offerreader.sync

import android.content.Context
import kotlinx.coroutines.delay

/**
 * Lambda binding to a `Context` for CloudSyncManager's automatic-push coroutine.
 */
internal class CloudSyncManagerScheduleBackgroundPushLambda2(
    private val appCtx: Context,
) {
    suspend operator fun invoke() {
        delay(1_800L)
        CloudSyncManager.performSyncInternal(appCtx, false, false)
    }
}
