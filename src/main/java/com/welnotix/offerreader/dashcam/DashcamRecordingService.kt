package com.welnotix.offerreader.dashcam

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * The dashcam recorder's service. Nothing in this version starts a recording; the access lock
 * stops it with the app's other services.
 */
class DashcamRecordingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, DashcamRecordingService::class.java)) }
        }
    }
}
