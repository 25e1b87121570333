/*
 * Puts quick-message text on the system clipboard, either from the stored settings or from text
 * the caller passes in. Both public methods build the final text first, then hand it to one
 * private copier. That copier logs failures instead of throwing them, so the text a method returns
 * does not prove the copy succeeded.
 */
package com.welnotix.offerreader.data

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Copia a mensagem rápida para a área de transferência.
 */
object QuickMessageClipboardHelper {

    private const val TAG = "WelnoTixQuickMsg"
    /**
     * Bound to the main looper, so copies requested from other threads are posted there.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Lê a configuração da mensagem, copia para o clipboard se habilitado e retorna o texto copiado.
     * Retorna `null` quando não há mensagem para copiar.
     */
    fun copyConfiguredMessageIfEnabled(context: Context): String? {
        val appCtx = context.applicationContext
        val prefs = WelnoTixPreferences(context)
        val message = prefs.getQuickMessageSettings()
        val text = QuickMessageSpecs.prepareMessageToCopy(message) ?: return null
        // Called off the main thread, this only queues the copy, so it may run after this method
        // returns.
        copyTextSafely(appCtx, text)
        return text
    }

    /**
     * Copia o texto informado, com os placeholders expandidos. Retorna `null` se o texto estiver vazio.
     */
    fun copyTextNow(context: Context, text: String): String? {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        val expanded = QuickMessageSpecs.expandPlaceholders(trimmed)
        copyTextSafely(context.applicationContext, expanded)
        return expanded
    }

    /**
     * Receives the application context, which a posted Runnable keeps until it runs.
     */
    private fun copyTextSafely(appCtx: Context, text: String) {
        val action = Runnable {
            runCatching {
                val clipboard = appCtx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                clipboard?.setPrimaryClip(ClipData.newPlainText("WelnoTix Mensagem", text))
            }.onFailure { ex ->
                Log.w(TAG, "Falha ao copiar mensagem rapida para area de transferencia: ${ex.message}")
            }
        }
        // O clipboard é acessado na thread principal.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run()
        else mainHandler.post(action)
    }
}
