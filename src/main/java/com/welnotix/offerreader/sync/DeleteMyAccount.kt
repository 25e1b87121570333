/*
 * Deletes the signed-in driver's account on the server. Only after the server confirms does it
 * wipe local user data, notify the repositories and log out. Any thrown error becomes a failed
 * AuthResult with a message.
 */
package com.welnotix.offerreader.sync

import android.content.Context
import android.util.Log
import com.welnotix.offerreader.data.ExpensesRepository
import com.welnotix.offerreader.data.ExtraEarningsRepository
import com.welnotix.offerreader.data.RideHistoryRepository
import com.welnotix.offerreader.data.WelnoTixLocalDatabase
import com.welnotix.offerreader.data.ShiftRepository

suspend fun deleteMyAccount(context: Context): AuthResult {
    val appCtx = context.applicationContext
    val prefs = CloudSyncPreferences(appCtx)
    // Without a saved session there is no token for the request, so it fails before any network
    // call.
    val session = prefs.getSession() ?: return AuthResult(false, message = "Nenhuma conta conectada.")
    return runCatching {
        val (code, map) = CloudSyncManager.apiDeleteJsonWithCode("/api/auth/account", session.sessionToken)
        // Both a 2xx status and ok == true are required. For example, HTTP 200 with ok false still
        // fails, showing the server's error text if one is sent.
        if (code !in 200..299 || map["ok"] != true) {
            return AuthResult(
                false,
                message = map["error"]?.toString() ?: "Não foi possível excluir a conta (HTTP $code).",
            )
        }
        // Conta e dados na nuvem apagados com sucesso → limpa tudo no celular.
        WelnoTixLocalDatabase.getInstance(appCtx).clearAllLocalUserData()
        // The repositories are notified only after the wipe, so they react to the cleared
        // database.
        RideHistoryRepository.notifyExternalSyncUpdate()
        ExtraEarningsRepository.notifyExternalSyncUpdate()
        ExpensesRepository.notifyExternalSyncUpdate()
        ShiftRepository.notifyExternalSyncUpdate(appCtx)
        // Logout comes last, once local data is already gone.
        CloudSyncManager.logout(appCtx)
        AuthResult(
            true,
            message = "Sua conta e todos os seus dados foram excluídos permanentemente.",
        )
    }.getOrElse { error ->
        Log.w("WelnoTixCloudSync", "Falha ao excluir conta: ${error.message}")
        AuthResult(false, message = error.message ?: "Sem conexão com o servidor para excluir a conta.")
    }
}
