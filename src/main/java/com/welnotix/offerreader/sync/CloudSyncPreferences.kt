/*
 * Stores the driver's cloud-sync state in private SharedPreferences: the account session and
 * access status as Gson JSON, plus the auto-sync flag and three timestamps. Session, access status
 * and the auto-sync flag are cached in companion-object fields shared by every instance, so only
 * the first read touches storage. Each save updates the cache first and then writes asynchronously
 * with apply(). Local access decisions combine whether a usable session exists with the stored
 * status through AccessPolicyEvaluator.
 */
package com.welnotix.offerreader.sync

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

class CloudSyncPreferences(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getSession(): DriverAccountSession? {
        // Once loaded, the cached value is returned even when it is null, so a missing or
        // unparsable entry is not read again on every call.
        if (sessionLoaded) return cachedSession
        val raw = prefs.getString(KEY_SESSION, null)
        // Malformed JSON becomes null instead of throwing, and the next line also treats a session
        // with a blank token as no session.
        val parsed = raw?.let { runCatching { gson.fromJson(it, DriverAccountSession::class.java) }.getOrNull() }
        cachedSession = parsed?.takeIf { it.sessionToken.isNotBlank() }
        sessionLoaded = true
        return cachedSession
    }

    fun saveSession(session: DriverAccountSession?) {
        // The cache drops a blank-token session, but the full session is still written to storage;
        // getSession rejects it after a cold start too, so both paths agree.
        cachedSession = session?.takeIf { it.sessionToken.isNotBlank() }
        sessionLoaded = true
        prefs.edit().also { editor ->
            if (session == null) editor.remove(KEY_SESSION)
            else editor.putString(KEY_SESSION, gson.toJson(session))
        }.apply()
    }

    fun getAccessStatus(): AccessStatusSnapshot? {
        if (accessLoaded) return cachedAccessStatus
        val raw = prefs.getString(KEY_ACCESS_STATUS, null)
        cachedAccessStatus = raw?.let { runCatching { gson.fromJson(it, AccessStatusSnapshot::class.java) }.getOrNull() }
        accessLoaded = true
        return cachedAccessStatus
    }

    fun saveAccessStatus(status: AccessStatusSnapshot?) {
        cachedAccessStatus = status
        accessLoaded = true
        prefs.edit().also { editor ->
            if (status == null) editor.remove(KEY_ACCESS_STATUS)
            else editor.putString(KEY_ACCESS_STATUS, gson.toJson(status))
        }.apply()
    }

    /**
     * The first argument is true only when getSession returns a session with a non-blank token.
     */
    fun evaluateLocalAccess(nowMs: Long = System.currentTimeMillis()): AccessDecision =
        AccessPolicyEvaluator.evaluate(
            getSession() != null,
            getAccessStatus(),
            nowMs,
        )

    fun isAppAccessAllowedLocally(nowMs: Long = System.currentTimeMillis()): Boolean =
        evaluateLocalAccess(nowMs).isAllowed

    var isAutoSyncEnabled: Boolean
        get() {
            // A null cache means not yet read; a missing key reads as false.
            cachedAutoSync?.let { return it }
            return prefs.getBoolean(KEY_REALTIME_AUTO_SYNC_V2, false).also { cachedAutoSync = it }
        }
        set(value) {
            cachedAutoSync = value
            prefs.edit().putBoolean(KEY_REALTIME_AUTO_SYNC_V2, value).apply()
        }

    /**
     * Not cached: every read goes to SharedPreferences, and 0 means the value was never set.
     */
    var lastSyncAtMs: Long
        get() = prefs.getLong(KEY_LAST_SYNC_MS, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_SYNC_MS, value).apply()

    var lastPullCursorMs: Long
        get() = prefs.getLong(KEY_LAST_PULL_CURSOR_MS, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_PULL_CURSOR_MS, value).apply()

    var lastSettingsBackupAtMs: Long
        get() = prefs.getLong(KEY_LAST_SETTINGS_BACKUP_MS, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_SETTINGS_BACKUP_MS, value).apply()

    companion object {
        private const val PREFS_NAME = "welnotix_cloud_sync_prefs"
        private const val KEY_SESSION = "driver_session_json"
        private const val KEY_AUTO_SYNC = "auto_sync_enabled"
        private const val KEY_REALTIME_AUTO_SYNC_V2 = "realtime_auto_sync_v2"
        private const val KEY_LAST_SYNC_MS = "last_sync_at_ms"
        private const val KEY_LAST_PULL_CURSOR_MS = "last_pull_cursor_ms"
        private const val KEY_ACCESS_STATUS = "access_status_json"
        private const val KEY_LAST_SETTINGS_BACKUP_MS = "last_settings_backup_at_ms"
        /** Resmî sunucu host'u. */
        const val OFFICIAL_SERVER_HOST = "sync.server.example"

        /** Tüm örneklerce paylaşılan bellek önbelleği: SharedPreferences yalnızca ilk erişimde okunur. */
        @Volatile private var cachedSession: DriverAccountSession? = null
        @Volatile private var cachedAccessStatus: AccessStatusSnapshot? = null
        @Volatile private var cachedAutoSync: Boolean? = null
        // These flags let a cached null mean already read and absent, instead of not read yet.
        @Volatile private var sessionLoaded = false
        @Volatile private var accessLoaded = false
    }
}
