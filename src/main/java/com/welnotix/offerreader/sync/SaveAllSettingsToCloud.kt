/*
 * Exports every local setting as one bundle and posts it with the device id to the save endpoint.
 * It records the server's timestamp as the last backup time. The guards match the restore path:
 * with no session or blocked local access it returns early. A 401 logs out, and a 403 or an
 * accessDenied flag stores any returned access status and locks. Errors inside the request block
 * are caught and reported as a failed result.
 */
package com.welnotix.offerreader.sync

import android.content.Context
import android.util.Log
import com.welnotix.offerreader.data.WelnoTixPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Salva pacote completo de configurações locais na nuvem. */
suspend fun saveAllSettingsToCloud(context: Context): SettingsBackupResult = withContext(Dispatchers.IO) {
    val appCtx = context.applicationContext
    val prefs = CloudSyncPreferences(appCtx)
    val session = prefs.getSession()
    if (session == null) {
        return@withContext SettingsBackupResult(
            ok = false,
            message = "Entre na sua conta para salvar as configurações na nuvem."
        )
    }
    if (!prefs.isAppAccessAllowedLocally()) {
        CloudSyncManager.enforceAccessLock(appCtx)
        return@withContext SettingsBackupResult(
            ok = false,
            message = "Acesso bloqueado ou expirado.",
            accessDenied = true
        )
    }
    val deviceId = DeviceIdProvider.getDeviceId(appCtx)
    // The bundle is built outside the try, so an exception thrown while exporting is not caught
    // here and propagates to the caller.
    val bundle = WelnoTixPreferences(appCtx).exportAllSettingsBundle(appCtx)
    try {
        val (status, json) = CloudSyncManager.apiPostJsonWithCode(
            path = "/api/settings/save",
            bearerToken = session.sessionToken,
            payload = mapOf(
                "deviceId" to deviceId,
                "settings" to bundle
            )
        )
        if (status == 401) {
            CloudSyncManager.logout(appCtx)
            return@withContext SettingsBackupResult(
                ok = false,
                message = "Sessão expirada. Faça login novamente.",
                accessDenied = true
            )
        }
        // Both a 403 status and an accessDenied flag inside an otherwise normal body lead here.
        // Access info is saved only if the map parses.
        if (status == 403 || json["accessDenied"] == true) {
            CloudSyncManager.parseAccessMap(json["access"])?.let { prefs.saveAccessStatus(it) }
            CloudSyncManager.enforceAccessLock(appCtx)
            return@withContext SettingsBackupResult(
                ok = false,
                message = json["error"]?.toString() ?: "Acesso bloqueado ou expirado.",
                accessDenied = true
            )
        }
        // Any other non-ok response throws, so the catch builds the failure message from the
        // server's error text.
        if (json["ok"] != true) {
            throw IllegalStateException(json["error"]?.toString() ?: "Falha ao salvar configurações na nuvem.")
        }
        // updatedAtMs may arrive as any Number type, such as a JSON double, so it is converted
        // with toLong; if it is absent, the current time is used.
        val updated = (json["updatedAtMs"] as? Number)?.toLong() ?: System.currentTimeMillis()
        prefs.lastSettingsBackupAtMs = updated
        Log.i("WelnoTixCloudSync", "Backup de configuracoes salvo na nuvem (updatedAt=$updated)")
        SettingsBackupResult(
            ok = true,
            updatedAtMs = updated,
            hasSettings = true,
            message = "Todas as configurações foram salvas na nuvem às ${CloudSyncManager.formatHour(updated)}!"
        )
    } catch (e: Throwable) {
        Log.w("WelnoTixCloudSync", "Erro ao salvar configuracoes na nuvem: ${e.message}")
        SettingsBackupResult(
            ok = false,
            message = "Falha ao salvar configurações: ${e.message ?: "sem conexão"}"
        )
    }
}
