package com.welnotix.offerreader.sync

import android.content.Context
import java.util.UUID

/**
 * A stable id for this install: made once, kept in private preferences, and sent with login,
 * register, push, pull and the settings backup, and stored as the owner of the running shift.
 */
object DeviceIdProvider {
    private const val PREFS_NAME = "welnotix_device"
    private const val KEY_DEVICE_ID = "device_id"

    @Synchronized
    fun getDeviceId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }
}
