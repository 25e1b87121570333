package com.welnotix.offerreader.overlay

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * The floating card that shows each analysed offer over the driver's app.
 */
class FloatingOverlayService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) {
            context.startService(Intent(context, FloatingOverlayService::class.java))
        }

        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, FloatingOverlayService::class.java)) }
        }
    }
}
