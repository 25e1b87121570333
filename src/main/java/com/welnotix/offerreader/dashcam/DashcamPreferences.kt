/*
 * Loads and saves dashcam settings as JSON in private shared preferences, keeping one process-wide
 * cached copy and notifying registered listeners after each save. getSettings fills absent fields
 * with defaults and clamps storage before caching. saveSettings replaces the cache before the
 * asynchronous write, so reads see the new value at once.
 */
package com.welnotix.offerreader.dashcam

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.util.concurrent.CopyOnWriteArrayList

class DashcamPreferences(context: Context) {

    companion object {
        private const val PREFS_NAME = "welnotix_dashcam_prefs"
        private const val KEY_SETTINGS = "dashcam_settings_json"

        /**
         * Shared by every instance; once set, getSettings never reads storage again.
         */
        @Volatile
        private var cachedSettings: DashcamSettings? = null

        /**
         * Copy-on-write iteration lets a listener remove itself while being notified without
         * disturbing the loop.
         */
        private val settingsListeners = CopyOnWriteArrayList<() -> Unit>()

        fun addSettingsListener(listener: () -> Unit) { settingsListeners.add(listener) }
        fun removeSettingsListener(listener: () -> Unit) { settingsListeners.remove(listener) }

        private fun notifySettingsChanged() {
            for (l in settingsListeners) {
                l()
            }
        }
    }

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getSettings(): DashcamSettings {
        cachedSettings?.let { return it }
        val json = prefs.getString(KEY_SETTINGS, null)
        // Missing or unparseable JSON falls back to default settings.
        val raw = when {
            json == null -> DashcamSettings()
            else -> runCatching { gson.fromJson(json, DashcamSettings::class.java) }
                .getOrElse { DashcamSettings() }
        }
        // A null segment mode is inferred from the legacy seconds value, then the duration is
        // rewritten from the mode so both agree.
        val mode = raw.segmentMode
            ?: DashcamSpecs.inferSegmentModeFromLegacySec(raw.segmentDurationSec)
        val cm = raw.cameraMode ?: DashcamCameraMode.BOTH
        val res = raw.resolution ?: DashcamResolution.P720
        val result = raw.copy(
            cameraMode = cm,
            resolution = res,
            segmentMode = mode,
            segmentDurationSec = mode.durationSec,
            maxStorageMb = raw.maxStorageMb.coerceIn(512, 16384),
            orientationMode = raw.orientationMode ?: DashcamOrientationMode.AUTO,
        )
        cachedSettings = result
        return result
    }

    fun saveSettings(settings: DashcamSettings) {
        val sanitized = settings.copy(
            segmentDurationSec = settings.segmentMode.durationSec,
            maxStorageMb = settings.maxStorageMb.coerceIn(512, 16384),
        )
        cachedSettings = sanitized
        prefs.edit().putString(KEY_SETTINGS, gson.toJson(sanitized)).apply()
        // Listeners run synchronously on the saving thread.
        notifySettingsChanged()
    }
}
