/*
 * Runs restoreAllSettingsFromCloud in a new IO-dispatcher coroutine and returns at once. The
 * optional callback is invoked on that background thread, not the main thread.
 */
package com.welnotix.offerreader.sync

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Versão assíncrona de [restoreAllSettingsFromCloud]. */
fun restoreAllSettingsFromCloudInBackground(
    context: Context,
    onComplete: ((SettingsBackupResult) -> Unit)? = null
) {
    val appCtx = context.applicationContext
    CoroutineScope(Dispatchers.IO).launch {
        val result = restoreAllSettingsFromCloud(appCtx)
        onComplete?.invoke(result)
    }
}
