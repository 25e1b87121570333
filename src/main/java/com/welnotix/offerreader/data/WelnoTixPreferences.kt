/*
 * Keeps the app's driver settings in one private SharedPreferences file, with structured settings
 * stored as Gson JSON strings and flags stored as booleans. Each getter first returns a value held
 * in companion-level volatile fields, so all instances share one in-memory cache. On a miss, the
 * getter reads the stored value, falls back to a default when the key is absent or the JSON fails
 * to parse, and caches the result. Setters update the cache first, write asynchronously with
 * apply(), and then call the registered listeners so other components can reread. Export and
 * import move the whole set, plus dashcam and cloud-sync flags kept by other classes, through one
 * backup bundle.
 */
package com.welnotix.offerreader.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welnotix.offerreader.core.calculator.DriverFinancialConfig
import com.welnotix.offerreader.core.dynamic.DynamicScreenModel
import com.welnotix.offerreader.dashcam.DashcamPreferences
import com.welnotix.offerreader.sync.CloudSyncPreferences
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Many instances can exist at once, because the caches and the listener list live in the companion
 * object. A value saved through one instance is returned by the getters of every other instance
 * without a disk read.
 */
class WelnoTixPreferences(context: Context) {
    companion object {
        /**
         * Renaming this file name or any key below leaves the stored values unreachable, so every
         * getter would fall back to its default.
         */
        private const val PREFS_NAME = "welnotix_offer_reader_prefs"
        private const val KEY_FINANCIAL_CONFIG = "financial_config_json"
        private const val KEY_FINANCIAL_CONFIG_99 = "financial_config_99_json"
        private const val KEY_NINE_NINE_CUSTOM_CONFIG_ENABLED = "nine_nine_custom_config_enabled"
        private const val KEY_OVERLAY_SETTINGS = "overlay_settings_json"
        private const val KEY_VOICE_SETTINGS = "voice_settings_json"
        private const val KEY_VIP_ALERT_SETTINGS = "vip_alert_settings_json"
        private const val KEY_QUICK_MESSAGE_SETTINGS = "quick_message_settings_json"
        private const val KEY_DAILY_GOAL_SETTINGS = "daily_goal_settings_json"
        private const val KEY_LAST_GOAL_ANNOUNCED_DAY = "daily_goal_last_announced_day"
        private const val KEY_DYNAMIC_MODELS = "dynamic_models_json"
        private const val KEY_COPILOT_ENABLED = "copilot_enabled"
        private const val KEY_AUTO_SYNC_UBER_DECISION = "auto_sync_uber_decision"
        private const val KEY_AUTO_OFFER_SCREENSHOT = "auto_offer_screenshot"
        private const val KEY_VALUES_HIDDEN = "values_hidden"
        private const val KEY_OFFERS_READ_COUNT = "offers_read_count"

        /**
         * A null field means the value has not been loaded yet. A non-null field is returned as
         * is. Nothing shown here resets these fields to null, so once a value is loaded it is
         * served from memory for the rest of the process.
         */
        @Volatile private var cachedFinancialConfig: DriverFinancialConfig? = null
        @Volatile private var cachedNineNineFinancialConfig: DriverFinancialConfig? = null
        @Volatile private var cachedNineNineCustomEnabled: Boolean? = null
        @Volatile private var cachedOverlaySettings: OverlaySettings? = null
        @Volatile private var cachedVoiceSettings: VoiceSettings? = null
        @Volatile private var cachedVipAlertSettings: VipAlertSettings? = null
        @Volatile private var cachedQuickMessageSettings: QuickMessageSettings? = null
        @Volatile private var cachedDailyGoalSettings: DailyGoalSettings? = null
        @Volatile private var cachedCopilotEnabled: Boolean? = null
        @Volatile private var cachedAutoSyncUberDecision: Boolean? = null
        @Volatile private var cachedAutoOfferScreenshot: Boolean? = null
        @Volatile private var cachedValuesHidden: Boolean? = null

        /**
         * Iteration works on a snapshot, so a listener may add or remove listeners while it is
         * being called without a ConcurrentModificationException.
         */
        private val settingsListeners = CopyOnWriteArrayList<() -> Unit>()

        fun addSettingsListener(listener: () -> Unit) {
            settingsListeners.add(listener)
        }

        /**
         * remove matches by equals, so callers must keep and pass the same function reference they
         * registered.
         */
        fun removeSettingsListener(listener: () -> Unit) {
            settingsListeners.remove(listener)
        }

        /**
         * Listeners run synchronously on the caller's thread, in registration order. They take no
         * arguments, so each one must reread the settings it cares about. An exception from one
         * listener stops the rest and propagates to the setter that triggered it.
         */
        private fun notifySettingsChanged() {
            settingsListeners.forEach { it.invoke() }
        }
    }

    /**
     * The application context is used so that holding this object does not keep an Activity alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Returns a default config both when nothing was saved and when Gson throws while parsing.
     * Either way the default is cached, not persisted, so the parse is tried only once per process
     * until a save replaces the cache.
     */
    fun getFinancialConfig(): DriverFinancialConfig {
        cachedFinancialConfig?.let { return it }
        val json = prefs.getString(KEY_FINANCIAL_CONFIG, null)
        val loaded = if (json == null) DriverFinancialConfig() else runCatching {
            gson.fromJson(json, DriverFinancialConfig::class.java)
        }.getOrDefault(DriverFinancialConfig())
        cachedFinancialConfig = loaded
        return loaded
    }

    fun saveFinancialConfig(config: DriverFinancialConfig) {
        // The cache is set before the asynchronous write, so a getter called right after sees the
        // new config even before apply() reaches disk.
        cachedFinancialConfig = config
        prefs.edit().putString(KEY_FINANCIAL_CONFIG, gson.toJson(config)).apply()
        notifySettingsChanged()
    }

    fun isNineNineCustomConfigEnabled(): Boolean {
        cachedNineNineCustomEnabled?.let { return it }
        // Defaults to false, so offers from "99" use the main config until this flag is turned on.
        val enabled = prefs.getBoolean(KEY_NINE_NINE_CUSTOM_CONFIG_ENABLED, false)
        cachedNineNineCustomEnabled = enabled
        return enabled
    }

    /**
     * Disabling never deletes the stored "99" config, so turning the flag on again restores the
     * earlier custom values.
     */
    fun setNineNineCustomConfigEnabled(enabled: Boolean) {
        cachedNineNineCustomEnabled = enabled
        val editor = prefs.edit().putBoolean(KEY_NINE_NINE_CUSTOM_CONFIG_ENABLED, enabled)
        // Checks the stored key rather than the cache, because getNineNineFinancialConfig caches
        // the main config as a fallback while this key is absent. Only the first enable seeds the
        // key, and later enables keep whatever was saved.
        if (enabled && prefs.getString(KEY_FINANCIAL_CONFIG_99, null) == null) {
            val base = getFinancialConfig()
            // The seed is the same instance held by cachedFinancialConfig, so both caches point to
            // one object until either one is saved again.
            cachedNineNineFinancialConfig = base
            editor.putString(KEY_FINANCIAL_CONFIG_99, gson.toJson(base))
        }
        editor.apply()
        notifySettingsChanged()
    }

    /**
     * With no stored key, or with unparseable JSON, this returns getFinancialConfig() and caches
     * it. A later saveFinancialConfig therefore does not change what this method returns in the
     * same process.
     */
    fun getNineNineFinancialConfig(): DriverFinancialConfig {
        cachedNineNineFinancialConfig?.let { return it }
        val json = prefs.getString(KEY_FINANCIAL_CONFIG_99, null)
        val loaded = if (json == null) getFinancialConfig() else runCatching {
            gson.fromJson(json, DriverFinancialConfig::class.java)
        }.getOrElse { getFinancialConfig() }
        cachedNineNineFinancialConfig = loaded
        return loaded
    }

    /**
     * Writes even while the custom flag is off. getFinancialConfigForPlatform reads this config
     * only when the flag is on.
     */
    fun saveNineNineFinancialConfig(config: DriverFinancialConfig) {
        cachedNineNineFinancialConfig = config
        prefs.edit().putString(KEY_FINANCIAL_CONFIG_99, gson.toJson(config)).apply()
        notifySettingsChanged()
    }

    /** Copia os custos vigentes da Uber para a configuração separada da 99. */
    fun copyUberFinancialConfigToNineNine(): DriverFinancialConfig {
        // Data-class copy() is shallow: the "99" cache gets its own top-level object, but any
        // nested objects are still shared. Copying does not turn on the custom flag.
        val copy = getFinancialConfig().copy()
        saveNineNineFinancialConfig(copy)
        return copy
    }

    fun getFinancialConfigForPlatform(platform: String?): DriverFinancialConfig {
        // Trimming and lowercasing let " 99 " match. A null platform, a blank platform, any other
        // string, or "99" with the flag off all get the main config.
        val normalized = platform?.trim()?.lowercase()
        return if (normalized == "99" && isNineNineCustomConfigEnabled()) {
            getNineNineFinancialConfig()
        } else {
            getFinancialConfig()
        }
    }

    fun getOverlaySettings(): OverlaySettings {
        cachedOverlaySettings?.let { return it }
        val json = prefs.getString(KEY_OVERLAY_SETTINGS, null)
        // runCatching swallows the parse error. The default is cached but never written, so the
        // bad JSON stays in prefs until the next save overwrites it.
        val loaded = if (json == null) OverlaySettings() else runCatching {
            gson.fromJson(json, OverlaySettings::class.java)
        }.getOrDefault(OverlaySettings())
        cachedOverlaySettings = loaded
        return loaded
    }

    fun saveOverlaySettings(settings: OverlaySettings) {
        cachedOverlaySettings = settings
        prefs.edit().putString(KEY_OVERLAY_SETTINGS, gson.toJson(settings)).apply()
        notifySettingsChanged()
    }

    fun getVoiceSettings(): VoiceSettings {
        cachedVoiceSettings?.let { return it }
        val json = prefs.getString(KEY_VOICE_SETTINGS, null)
        // Same load-once pattern as the overlay settings: a missing or unreadable value yields a
        // cached VoiceSettings default.
        val loaded = if (json == null) VoiceSettings() else runCatching {
            gson.fromJson(json, VoiceSettings::class.java)
        }.getOrDefault(VoiceSettings())
        cachedVoiceSettings = loaded
        return loaded
    }

    fun saveVoiceSettings(settings: VoiceSettings) {
        cachedVoiceSettings = settings
        prefs.edit().putString(KEY_VOICE_SETTINGS, gson.toJson(settings)).apply()
        notifySettingsChanged()
    }

    fun getVipAlertSettings(): VipAlertSettings {
        cachedVipAlertSettings?.let { return it }
        val json = prefs.getString(KEY_VIP_ALERT_SETTINGS, null)
        val loaded = if (json == null) VipAlertSettings() else runCatching {
            gson.fromJson(json, VipAlertSettings::class.java)
        }.getOrDefault(VipAlertSettings())
        cachedVipAlertSettings = loaded
        return loaded
    }

    fun saveVipAlertSettings(settings: VipAlertSettings) {
        // Negative minimums are raised to zero, for example -5.0 becomes 0.0 while 12.5 stays.
        // Values are clamped only when saved or imported, not when read back.
        val safe = settings.copy(
            minGrossPerKm = settings.minGrossPerKm.coerceAtLeast(0.0),
            minOfferValueBrl = settings.minOfferValueBrl.coerceAtLeast(0.0)
        )
        cachedVipAlertSettings = safe
        prefs.edit().putString(KEY_VIP_ALERT_SETTINGS, gson.toJson(safe)).apply()
        notifySettingsChanged()
    }

    /**
     * Not cached: every call reparses the stored JSON and returns a new list. A missing key or a
     * parse failure gives an empty list.
     */
    fun getDynamicModels(): List<DynamicScreenModel> {
        val json = prefs.getString(KEY_DYNAMIC_MODELS, null) ?: return emptyList()
        // The TypeToken keeps the generic element type, which a plain Class cannot express after
        // erasure, so Gson builds DynamicScreenModel items.
        val type = object : TypeToken<List<DynamicScreenModel>>() {}.type
        return runCatching { gson.fromJson<List<DynamicScreenModel>>(json, type) }.getOrDefault(emptyList())
    }

    /**
     * There is no cache to update here, and listeners are not called, so readers see the change
     * only on their next getDynamicModels call.
     */
    fun saveDynamicModels(models: List<DynamicScreenModel>) {
        prefs.edit().putString(KEY_DYNAMIC_MODELS, gson.toJson(models)).apply()
    }

    fun isCopilotEnabled(): Boolean {
        cachedCopilotEnabled?.let { return it }
        // Copilot, the automatic decision sync and automatic screenshots default to true when
        // never set. Hidden values default to false.
        val enabled = prefs.getBoolean(KEY_COPILOT_ENABLED, true)
        cachedCopilotEnabled = enabled
        return enabled
    }

    fun setCopilotEnabled(enabled: Boolean) {
        cachedCopilotEnabled = enabled
        prefs.edit().putBoolean(KEY_COPILOT_ENABLED, enabled).apply()
        notifySettingsChanged()
    }

    fun isAutoSyncUberDecisionEnabled(): Boolean {
        cachedAutoSyncUberDecision?.let { return it }
        val enabled = prefs.getBoolean(KEY_AUTO_SYNC_UBER_DECISION, true)
        cachedAutoSyncUberDecision = enabled
        return enabled
    }

    fun setAutoSyncUberDecisionEnabled(enabled: Boolean) {
        cachedAutoSyncUberDecision = enabled
        prefs.edit().putBoolean(KEY_AUTO_SYNC_UBER_DECISION, enabled).apply()
        notifySettingsChanged()
    }

    fun isAutoOfferScreenshotEnabled(): Boolean {
        cachedAutoOfferScreenshot?.let { return it }
        val enabled = prefs.getBoolean(KEY_AUTO_OFFER_SCREENSHOT, true)
        cachedAutoOfferScreenshot = enabled
        return enabled
    }

    fun setAutoOfferScreenshotEnabled(enabled: Boolean) {
        cachedAutoOfferScreenshot = enabled
        prefs.edit().putBoolean(KEY_AUTO_OFFER_SCREENSHOT, enabled).apply()
        notifySettingsChanged()
    }

    fun isValuesHidden(): Boolean {
        cachedValuesHidden?.let { return it }
        // When true, this flag is read on every call from the cache after the first load, so
        // toggling it takes effect for all instances at once.
        val hidden = prefs.getBoolean(KEY_VALUES_HIDDEN, false)
        cachedValuesHidden = hidden
        return hidden
    }

    fun setValuesHidden(hidden: Boolean) {
        cachedValuesHidden = hidden
        prefs.edit().putBoolean(KEY_VALUES_HIDDEN, hidden).apply()
        notifySettingsChanged()
    }

    fun getQuickMessageSettings(): QuickMessageSettings {
        cachedQuickMessageSettings?.let { return it }
        val json = prefs.getString(KEY_QUICK_MESSAGE_SETTINGS, null)
        val decoded = if (json == null) QuickMessageSettings() else runCatching {
            gson.fromJson(json, QuickMessageSettings::class.java)
        }.getOrDefault(QuickMessageSettings())
        // Sanitizing on read as well as on write normalizes stored or default values under the
        // current QuickMessageSpecs rules. The sanitized result is cached, not written back.
        val sanitized = QuickMessageSpecs.sanitize(decoded)
        cachedQuickMessageSettings = sanitized
        return sanitized
    }

    fun saveQuickMessageSettings(settings: QuickMessageSettings) {
        val sanitized = QuickMessageSpecs.sanitize(settings)
        cachedQuickMessageSettings = sanitized
        prefs.edit().putString(KEY_QUICK_MESSAGE_SETTINGS, gson.toJson(sanitized)).apply()
        notifySettingsChanged()
    }

    fun getDailyGoalSettings(): DailyGoalSettings {
        cachedDailyGoalSettings?.let { return it }
        val json = prefs.getString(KEY_DAILY_GOAL_SETTINGS, null)
        val loaded = if (json == null) DailyGoalSettings() else runCatching {
            gson.fromJson(json, DailyGoalSettings::class.java)
        }.getOrDefault(DailyGoalSettings())
        // The target is clamped to the range 10 to 50,000 on read and on write, for example 5.0
        // becomes 10.0, 80,000 becomes 50,000, and 300 stays.
        val safe = loaded.copy(targetAmountBrl = loaded.targetAmountBrl.coerceIn(10.0, 50_000.0))
        cachedDailyGoalSettings = safe
        return safe
    }

    fun saveDailyGoalSettings(settings: DailyGoalSettings) {
        val safe = settings.copy(targetAmountBrl = settings.targetAmountBrl.coerceIn(10.0, 50_000.0))
        cachedDailyGoalSettings = safe
        prefs.edit().putString(KEY_DAILY_GOAL_SETTINGS, gson.toJson(safe)).apply()
        notifySettingsChanged()
    }

    /**
     * Not cached: this reads prefs on each call and returns null when the key was never set or was
     * cleared.
     */
    fun getLastGoalAnnouncedDayKey(): String? =
        prefs.getString(KEY_LAST_GOAL_ANNOUNCED_DAY, null)

    fun setLastGoalAnnouncedDayKey(dayKey: String?) {
        // A null, empty or whitespace-only key removes the entry, so the getter returns null
        // rather than a blank string. No listeners are called.
        if (dayKey.isNullOrBlank()) {
            prefs.edit().remove(KEY_LAST_GOAL_ANNOUNCED_DAY).apply()
        } else {
            prefs.edit().putString(KEY_LAST_GOAL_ANNOUNCED_DAY, dayKey).apply()
        }
    }

    /**
     * Every field comes from its getter, so defaults, clamping and sanitizing apply, and settings
     * that were never saved are exported as their defaults. Dashcam and cloud values are read
     * through new preference objects built from the passed context.
     */
    fun exportAllSettingsBundle(context: Context): AppSettingsBackupBundle {
        val dashcam = DashcamPreferences(context).getSettings()
        val cloudAuto = CloudSyncPreferences(context).isAutoSyncEnabled
        return AppSettingsBackupBundle(
            3,
            financialConfig = getFinancialConfig(),
            nineNineUseCustomFinancialConfig = isNineNineCustomConfigEnabled(),
            nineNineFinancialConfig = getNineNineFinancialConfig(),
            overlaySettings = getOverlaySettings(),
            voiceSettings = getVoiceSettings(),
            vipAlertSettings = getVipAlertSettings(),
            dashcamSettings = dashcam,
            quickMessageSettings = getQuickMessageSettings(),
            dailyGoalSettings = getDailyGoalSettings(),
            copilotEnabled = isCopilotEnabled(),
            autoSyncUberDecision = isAutoSyncUberDecisionEnabled(),
            autoOfferScreenshot = isAutoOfferScreenshotEnabled(),
            valuesHidden = isValuesHidden(),
            cloudAutoSync = cloudAuto,
            dynamicModels = getDynamicModels()
        )
    }

    /**
     * Each bundle field is applied only when it is non-null, so a partial bundle leaves the other
     * current values untouched. Writes go straight to the cache and prefs instead of through the
     * save methods, so listeners fire once at the end rather than once per field.
     */
    fun importAllSettingsBundle(
        context: Context,
        bundle: AppSettingsBackupBundle
    ) {
        bundle.financialConfig?.let { config ->
            cachedFinancialConfig = config
            prefs.edit().putString(KEY_FINANCIAL_CONFIG, gson.toJson(config)).apply()
        }
        // The flag and the "99" config are applied independently, and enabling the flag here does
        // not seed the "99" config. If the key is still absent, getNineNineFinancialConfig falls
        // back to the main config.
        bundle.nineNineUseCustomFinancialConfig?.let { enabled ->
            cachedNineNineCustomEnabled = enabled
            prefs.edit().putBoolean(KEY_NINE_NINE_CUSTOM_CONFIG_ENABLED, enabled).apply()
        }
        bundle.nineNineFinancialConfig?.let { config ->
            cachedNineNineFinancialConfig = config
            prefs.edit().putString(KEY_FINANCIAL_CONFIG_99, gson.toJson(config)).apply()
        }
        bundle.overlaySettings?.let { settings ->
            cachedOverlaySettings = settings
            prefs.edit().putString(KEY_OVERLAY_SETTINGS, gson.toJson(settings)).apply()
        }
        bundle.voiceSettings?.let { settings ->
            cachedVoiceSettings = settings
            prefs.edit().putString(KEY_VOICE_SETTINGS, gson.toJson(settings)).apply()
        }
        // VIP, quick-message and daily-goal values get the same clamping and sanitizing as their
        // save methods, so an imported file cannot store a negative minimum or an out-of-range
        // target.
        bundle.vipAlertSettings?.let { settings ->
            val safe = settings.copy(
                minGrossPerKm = settings.minGrossPerKm.coerceAtLeast(0.0),
                minOfferValueBrl = settings.minOfferValueBrl.coerceAtLeast(0.0)
            )
            cachedVipAlertSettings = safe
            prefs.edit().putString(KEY_VIP_ALERT_SETTINGS, gson.toJson(safe)).apply()
        }
        bundle.quickMessageSettings?.let { settings ->
            val sanitized = QuickMessageSpecs.sanitize(settings)
            cachedQuickMessageSettings = sanitized
            prefs.edit().putString(KEY_QUICK_MESSAGE_SETTINGS, gson.toJson(sanitized)).apply()
        }
        bundle.dailyGoalSettings?.let { settings ->
            val safe = settings.copy(targetAmountBrl = settings.targetAmountBrl.coerceIn(10.0, 50_000.0))
            cachedDailyGoalSettings = safe
            prefs.edit().putString(KEY_DAILY_GOAL_SETTINGS, gson.toJson(safe)).apply()
        }
        bundle.copilotEnabled?.let { enabled ->
            cachedCopilotEnabled = enabled
            prefs.edit().putBoolean(KEY_COPILOT_ENABLED, enabled).apply()
        }
        bundle.autoSyncUberDecision?.let { enabled ->
            cachedAutoSyncUberDecision = enabled
            prefs.edit().putBoolean(KEY_AUTO_SYNC_UBER_DECISION, enabled).apply()
        }
        bundle.autoOfferScreenshot?.let { enabled ->
            cachedAutoOfferScreenshot = enabled
            prefs.edit().putBoolean(KEY_AUTO_OFFER_SCREENSHOT, enabled).apply()
        }
        bundle.valuesHidden?.let { hidden ->
            cachedValuesHidden = hidden
            prefs.edit().putBoolean(KEY_VALUES_HIDDEN, hidden).apply()
        }
        // Dynamic models have no cache, so the next getDynamicModels call reads these models
        // directly.
        bundle.dynamicModels?.let { models ->
            prefs.edit().putString(KEY_DYNAMIC_MODELS, gson.toJson(models)).apply()
        }
        // Dashcam and cloud settings are stored by their own preference classes, outside this
        // file's caches and keys.
        bundle.dashcamSettings?.let { settings ->
            DashcamPreferences(context).saveSettings(settings)
        }
        bundle.cloudAutoSync?.let { enabled ->
            CloudSyncPreferences(context).isAutoSyncEnabled = enabled
        }
        // Runs after every apply() has been queued and every cache updated, so listeners reread a
        // complete imported state.
        notifySettingsChanged()
    }

    /**
     * Returns 0 when nothing has been counted yet.
     */
    fun getOffersReadCount(): Int = prefs.getInt(KEY_OFFERS_READ_COUNT, 0)

    /**
     * Reads the stored count, adds one, writes it asynchronously and returns the new value, so the
     * first call returns 1. The count is not cached and does not trigger listeners.
     */
    fun incrementOffersReadCount(): Int {
        val next = getOffersReadCount() + 1
        prefs.edit().putInt(KEY_OFFERS_READ_COUNT, next).apply()
        return next
    }
}
