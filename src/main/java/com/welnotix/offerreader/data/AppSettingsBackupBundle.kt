/*
 * Groups the app's settings sections, two financial configs and several on/off flags into one
 * value that can be saved or restored as a whole.
 */
package com.welnotix.offerreader.data

import com.welnotix.offerreader.core.calculator.DriverFinancialConfig
import com.welnotix.offerreader.core.dynamic.DynamicScreenModel
import com.welnotix.offerreader.dashcam.DashcamSettings

/**
 * Every section and flag is nullable with a null default, so a bundle may carry any subset; only
 * schemaVersion always has a value, 3 unless given.
 */
data class AppSettingsBackupBundle(
    val schemaVersion: Int = 3,
    val financialConfig: DriverFinancialConfig? = null,
    val nineNineUseCustomFinancialConfig: Boolean? = null,
    val nineNineFinancialConfig: DriverFinancialConfig? = null,
    val overlaySettings: OverlaySettings? = null,
    val voiceSettings: VoiceSettings? = null,
    val vipAlertSettings: VipAlertSettings? = null,
    val dashcamSettings: DashcamSettings? = null,
    val quickMessageSettings: QuickMessageSettings? = null,
    val dailyGoalSettings: DailyGoalSettings? = null,
    val copilotEnabled: Boolean? = null,
    val autoSyncUberDecision: Boolean? = null,
    val autoOfferScreenshot: Boolean? = null,
    val valuesHidden: Boolean? = null,
    val cloudAutoSync: Boolean? = null,
    val dynamicModels: List<DynamicScreenModel>? = null
)
