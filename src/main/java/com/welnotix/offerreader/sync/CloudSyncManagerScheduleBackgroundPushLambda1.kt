/*
 * Calls CloudSyncManager.refreshLocalStatus with the bound context when invoked; unlike the other
 * bindings here, invoke is not a suspend function.
 */
package com.welnotix.offerreader.sync

import android.content.Context

/**
 * Lambda binding to a `Context` for CloudSyncManager's local-refresh coroutine.
 */
internal class CloudSyncManagerScheduleBackgroundPushLambda1(
    private val appCtx: Context,
) {
    operator fun invoke() {
        CloudSyncManager.refreshLocalStatus(appCtx)
    }
}
