/*
 * Runs an upload-only sync, but only when the local database reports at least one pending change;
 * with zero it returns without syncing.
 */
package com.welnotix.offerreader.sync

import android.content.Context
import com.welnotix.offerreader.data.WelnoTixLocalDatabase

/** Sobe dados pendentes sem baixar toda a nuvem (fechar app / fim de turno). */
suspend fun pushPendingOnCloseOrShiftEnd(appCtx: Context) {
    val db = WelnoTixLocalDatabase.getInstance(appCtx)
    if (db.countPendingChanges() <= 0) return
    CloudSyncManager.performSyncInternal(appCtx, pullRemote = false, fullRefresh = false)
}
