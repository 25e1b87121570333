/*
 * Signs a driver in by email and password. It validates the input locally, posts it to the login
 * endpoint, then saves the returned session and access status. It resets the pull cursor and
 * evaluates access from the saved state. Allowed accounts queue local data for upload and start a
 * sync; blocked ones get the access lock.
 */
package com.welnotix.offerreader.sync

import android.content.Context
import android.util.Log
import com.welnotix.offerreader.data.WelnoTixLocalDatabase

suspend fun loginDriver(
    context: Context,
    email: String,
    password: String,
): AuthResult {
    val appCtx = context.applicationContext
    val prefs = CloudSyncPreferences(appCtx)
    // Validation and the request both use the normalized email.
    val normalizedEmail = PasswordHasher.normalizeEmail(email)
    if (!PasswordHasher.isValidEmail(normalizedEmail)) {
        return AuthResult(false, message = "Informe um e-mail válido.")
    }
    if (password.isBlank()) {
        return AuthResult(false, message = "Informe sua senha.")
    }
    val deviceId = DeviceIdProvider.getDeviceId(appCtx)
    return runCatching {
        // The HTTP status is ignored; success depends only on the ok flag in the body.
        val (_, data) = CloudSyncManager.apiPostJsonWithCode(
            "/api/auth/login",
            null,
            mapOf(
                "email" to normalizedEmail,
                "password" to password,
                "deviceId" to deviceId,
            ),
        )
        if (data["ok"] != true) {
            return AuthResult(
                false,
                message = data["error"]?.toString() ?: "E-mail ou senha incorretos.",
                supportWhatsapp = data["supportWhatsapp"]?.toString(),
            )
        }
        // A missing token becomes an empty string rather than failing the login.
        val token = data["token"]?.toString().orEmpty()
        val driverMap = data["user"] as? Map<*, *> ?: error("Resposta de conta inválida.")
        // A missing user id makes !! throw, which getOrElse below turns into a failed result;
        // other missing fields fall back to defaults.
        val session = DriverAccountSession(
            driverId = driverMap["id"]!!.toString(),
            name = driverMap["name"]?.toString() ?: "Motorista",
            email = driverMap["email"]?.toString() ?: normalizedEmail,
            phone = driverMap["phone"]?.toString().orEmpty(),
            sessionToken = token,
        )
        val initialAccess = CloudSyncManager.parseAccessMap(data["access"])
        prefs.saveSession(session)
        prefs.saveAccessStatus(initialAccess)
        // A cursor of zero makes the next pull start from the beginning.
        prefs.lastPullCursorMs = 0L
        CloudSyncManager.notifyAccessChanged(appCtx)

        // Access is evaluated from what was just saved, not read straight from the response.
        val access = prefs.evaluateLocalAccess()

        // Nunca apaga dados locais no login — preserva histórico e configurações do aparelho.
        if (access.isAllowed) {
            WelnoTixLocalDatabase.getInstance(appCtx).markAllActivePendingForUpload()
            CloudSyncManager.syncNowInBackground(appCtx, true)
            // Settings are restored from the cloud only when no settings backup time has been
            // recorded.
            if (prefs.lastSettingsBackupAtMs == 0L) {
                CloudSyncManager.restoreAllSettingsFromCloudInBackground(appCtx)
            }
            AuthResult(
                true,
                session = session,
                access = initialAccess,
                message = "Login realizado! Sincronizando histórico e configurações.",
            )
        } else {
            // A blocked account still counts as a successful login and carries the local access
            // message and support contact.
            CloudSyncManager.enforceAccessLock(appCtx)
            AuthResult(
                true,
                session = session,
                access = initialAccess,
                message = access.message,
                supportWhatsapp = access.supportWhatsapp,
            )
        }
    }.getOrElse { error ->
        Log.w("WelnoTixCloudSync", "Falha no login: ${error.message}")
        AuthResult(
            false,
            message = error.message ?: "Não foi possível entrar. Verifique sua conexão.",
        )
    }
}
