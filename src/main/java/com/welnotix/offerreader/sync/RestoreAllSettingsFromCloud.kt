/*
 * Downloads the settings bundle the server holds for this device and imports it into local
 * preferences. A saved session and locally allowed access are required before any request is made.
 * A 401 logs out, and a 403 or an accessDenied flag saves any returned access status and locks the
 * app. An empty backup counts as success with restored=false, so callers can tell "nothing to
 * restore" apart from a failure. Network, parse and server errors are caught and reported with the
 * exception message.
 */
package com.welnotix.offerreader.sync

import android.content.Context
import android.util.Log
import com.welnotix.offerreader.data.WelnoTixPreferences
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Restaura pacote completo de configurações da nuvem. */
suspend fun restoreAllSettingsFromCloud(context: Context): SettingsBackupResult = withContext(Dispatchers.IO) {
    val appCtx = context.applicationContext
    val prefs = CloudSyncPreferences(appCtx)
    val session = prefs.getSession()
    if (session == null) {
        return@withContext SettingsBackupResult(
            ok = false,
            message = "Entre na sua conta para restaurar as configurações da nuvem."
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
    // The device id goes into the query string, so it is URL-encoded first.
    val deviceEnc = URLEncoder.encode(deviceId, "UTF-8")
    try {
        val (status, text) = CloudSyncManager.apiGetRawWithCode(
            "/api/settings/load?deviceId=$deviceEnc",
            session.sessionToken
        )
        if (status == 401) {
            CloudSyncManager.logout(appCtx)
            return@withContext SettingsBackupResult(
                ok = false,
                message = "Sessão expirada. Faça login novamente.",
                accessDenied = true
            )
        }
        // The body is parsed only after the 401 check. On a 403 this same payload supplies the
        // error text and the access data.
        val load = CloudSyncManager.gson.fromJson(text, CloudSyncManager.HttpSettingsLoadPayload::class.java)
        if (status == 403 || load.accessDenied) {
            load.access?.let { prefs.saveAccessStatus(it) }
            CloudSyncManager.enforceAccessLock(appCtx)
            return@withContext SettingsBackupResult(
                ok = false,
                message = load.error ?: "Acesso bloqueado ou expirado.",
                accessDenied = true
            )
        }
        // A non-ok payload throws, so the catch below builds the failure message from the server's
        // error text.
        if (!load.ok) {
            throw IllegalStateException(load.error ?: "Falha ao carregar configurações da nuvem.")
        }
        val bundle = load.settings
        if (!load.hasSettings || bundle == null) {
            return@withContext SettingsBackupResult(
                ok = true,
                hasSettings = false,
                message = "Nenhum backup de configurações encontrado na nuvem ainda. Salve primeiro neste aparelho."
            )
        }
        WelnoTixPreferences(appCtx).importAllSettingsBundle(appCtx, bundle)
        // A missing or zero server timestamp falls back to the current time; for example,
        // updatedAtMs 0 records now as the last backup time.
        val updated = load.updatedAtMs.takeIf { it > 0L } ?: System.currentTimeMillis()
        prefs.lastSettingsBackupAtMs = updated
        Log.i("WelnoTixCloudSync", "Configuracoes restauradas da nuvem (updatedAt=$updated)")
        SettingsBackupResult(
            ok = true,
            updatedAtMs = updated,
            hasSettings = true,
            message = "Configurações restauradas da nuvem com sucesso!"
        )
    } catch (e: Throwable) {
        Log.w("WelnoTixCloudSync", "Erro ao restaurar configuracoes da nuvem: ${e.message}")
        SettingsBackupResult(
            ok = false,
            message = "Falha ao restaurar configurações: ${e.message ?: "sem conexão"}"
        )
    }
}
