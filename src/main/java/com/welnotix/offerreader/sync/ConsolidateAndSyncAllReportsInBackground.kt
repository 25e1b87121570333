/*
 * Chains an upload-only sync, a shift-consolidation request and a forced full sync, and passes
 * only the last sync's result to the optional callback.
 */
package com.welnotix.offerreader.sync

import android.content.Context

/** Sobe pendentes, pede ao servidor a consolidação dos turnos e sincroniza tudo de novo. */
suspend fun consolidateAndSyncAllReportsInBackground(
    appCtx: Context,
    onComplete: ((SyncRunResult) -> Unit)?,
    session: DriverAccountSession,
) {
    CloudSyncManager.performSyncInternal(appCtx, pullRemote = false, fullRefresh = false)
    // The response and any error here are discarded, so the final full sync runs even if
    // consolidation fails.
    runCatching {
        CloudSyncManager.apiPostJsonWithCode(
            "/api/sync/consolidate-shifts",
            session.sessionToken,
            mapOf("deviceId" to DeviceIdProvider.getDeviceId(appCtx)),
        )
    }
    onComplete?.invoke(CloudSyncManager.performSyncInternal(appCtx, pullRemote = true, fullRefresh = true))
}
