/*
 * Validates the registration fields locally, then posts them with the device id to the register
 * endpoint. On success it stores the returned session and access status, and only then either
 * starts a sync or enforces the access lock. Validation failures and server refusals return an
 * unsuccessful AuthResult without writing any preferences. Any thrown error becomes a failed
 * result carrying the error's message, including network failures and a malformed user object.
 */
package com.welnotix.offerreader.sync

import android.content.Context
import android.util.Log
import com.welnotix.offerreader.data.WelnoTixLocalDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Cria conta no servidor e já faz login (teste grátis 15 dias na nuvem). */
suspend fun registerDriver(
    context: Context,
    email: String,
    phone: String,
    name: String,
    password: String
): AuthResult = withContext(Dispatchers.IO) {
    val appCtx = context.applicationContext
    val prefs = CloudSyncPreferences(appCtx)
    val cleanEmail = PasswordHasher.normalizeEmail(email)
    val cleanPhone = PasswordHasher.normalizePhone(phone)
    val cleanName = name.trim()

    // The checks run on normalized values, so a name of " A " trims to "A" (length 1) and is
    // rejected before any network call.
    if (cleanName.length < 2) {
        return@withContext AuthResult(ok = false, message = "Informe seu nome completo.")
    }
    if (!PasswordHasher.isValidEmail(cleanEmail)) {
        return@withContext AuthResult(ok = false, message = "Informe um e-mail válido.")
    }
    if (!PasswordHasher.isValidPhone(cleanPhone)) {
        return@withContext AuthResult(ok = false, message = "Informe um WhatsApp/celular válido com DDD (10 ou 11 dígitos).")
    }
    // Unlike the other fields, the password is checked and sent exactly as typed, without
    // trimming.
    if (password.length < 6) {
        return@withContext AuthResult(ok = false, message = "A senha deve ter pelo menos 6 caracteres.")
    }

    val deviceId = DeviceIdProvider.getDeviceId(appCtx)
    try {
        // The HTTP status code is discarded here; success is judged only by the "ok" flag in the
        // JSON body.
        val (_, json) = CloudSyncManager.apiPostJsonWithCode(
            "/api/auth/register",
            bearerToken = null,
            payload = mapOf(
                "name" to cleanName,
                "email" to cleanEmail,
                "phone" to cleanPhone,
                "password" to password,
                "deviceId" to deviceId
            )
        )
        if (json["ok"] != true) {
            return@withContext AuthResult(
                ok = false,
                session = null,
                access = null,
                message = json["error"]?.toString() ?: "Não foi possível concluir o cadastro.",
                supportWhatsapp = json["supportWhatsapp"]?.toString()
            )
        }
        val token = json["token"]?.toString() ?: ""
        // A response without a user map throws here, and a user map with no id throws at the !!
        // below; both reach the catch and come back as a failed result.
        val user = json["user"] as? Map<String, Any?>
            ?: throw IllegalStateException("Resposta de conta inválida.")
        val session = DriverAccountSession(
            driverId = user["id"]!!.toString(),
            name = user["name"]?.toString() ?: cleanName,
            email = user["email"]?.toString() ?: cleanEmail,
            phone = user["phone"]?.toString() ?: cleanPhone,
            sessionToken = token
        )
        // When the server sends no parseable access map, a local fallback is built whose trial end
        // is 15 × 86,400,000 ms = 1,296,000,000 ms after now.
        val access = CloudSyncManager.parseAccessMap(json["access"])
            ?: AccessStatusSnapshot(
                allowed = true,
                status = "trial",
                // 15 dias
                expiresAtMs = System.currentTimeMillis() + 1_296_000_000L,
                daysRemaining = 15,
                message = "Período de teste: restam 15 dias"
            )
        prefs.saveSession(session)
        prefs.saveAccessStatus(access)
        // Resetting the pull cursor to 0 makes the next pull start from the beginning for this
        // account.
        prefs.lastPullCursorMs = 0L
        CloudSyncManager.notifyAccessChanged(appCtx)

        // If access is allowed, every active local record is marked pending, so the first sync
        // uploads what existed before registering.
        if (prefs.isAppAccessAllowedLocally()) {
            WelnoTixLocalDatabase.getInstance(appCtx).markAllActivePendingForUpload()
            CloudSyncManager.syncNowInBackground(appCtx, true)
        } else {
            CloudSyncManager.enforceAccessLock(appCtx)
        }

        AuthResult(
            ok = true,
            session = session,
            access = access,
            message = "Conta criada! Você ganhou 15 dias de teste grátis."
        )
    } catch (err: Throwable) {
        // A null exception message falls back to the generic no-connection text.
        Log.w("WelnoTixCloudSync", "Falha no cadastro: ${err.message}")
        AuthResult(ok = false, message = err.message ?: "Sem conexão com o servidor WelnoTix.")
    }
}
