/*
 * Runs the cloud settings backup for the bound context and, when a callback was given, passes it
 * the result; with a null callback the result is dropped.
 */
package com.welnotix.offerreader.sync

import android.content.Context

/**
 * Lambda binding to a `Context` and optional callback for CloudSyncManager's settings-backup coroutine.
 */
internal class CloudSyncManagerSaveAllSettingsLambda(
    private val appCtx: Context,
    private val onComplete: ((SettingsBackupResult) -> Unit)?,
) {
    suspend operator fun invoke() {
        val r = CloudSyncManager.saveAllSettingsToCloud(appCtx)
        onComplete?.invoke(r)
    }
}
