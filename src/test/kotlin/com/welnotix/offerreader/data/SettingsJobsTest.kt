/*
 * Checks settings behaviour: how a daily goal reads below, at and above its target, and that one
 * exported bundle restores every store after a wipe. It also checks that the quick message reaches
 * the clipboard only when enabled. resetAppState between steps forces values to be read back from
 * storage instead of from instances already in memory.
 */
package com.welnotix.offerreader.data

import android.content.ClipboardManager
import android.content.Context
import com.google.gson.Gson
import com.welnotix.offerreader.core.calculator.DriverFinancialConfig
import com.welnotix.offerreader.dashcam.DashcamPreferences
import com.welnotix.offerreader.dashcam.DashcamResolution
import com.welnotix.offerreader.resetAppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun freshProcess() = resetAppState()

    @Test
    fun dailyGoalBelowAtAndAboveAndItsSentence() {
        val goal = DailyGoalSettings(targetAmountBrl = 300.0)
        // 250.004 rounds to 250.0. That is 83% of 300, below the goal by 50 with nothing exceeded,
        // so the goal is not reached.
        val below = DailyGoalSpecs.evaluate(goal, 250.004)
        assertEquals(DailyGoalProgress(true, 300.0, 250.0, 83, 83, 50.0, 0.0, false), below)
        // 299.996 rounds up to the 300 target, so the goal counts as reached with 0 remaining.
        val at = DailyGoalSpecs.evaluate(goal, 299.996)
        assertTrue(at.reached)
        assertEquals(0.0, at.remainingBrl, 0.0)
        // 450 of 300 is 150%, but the bar stops at 100 and the excess is 150.
        val above = DailyGoalSpecs.evaluate(goal, 450.0)
        assertEquals(150, above.percent)
        assertEquals(100, above.barPercent)
        assertEquals(150.0, above.exceededByBrl, 0.001)
        assertEquals(
            "Parabéns! Você atingiu sua meta diária de 300 reais. Faturamento atual: 450 reais.",
            DailyGoalSpecs.buildGoalReachedSpeech(goal, 450.0),
        )
    }

    @Test
    fun theSettingsBundleRestoresEverySettingOnAFreshInstall() {
        val prefs = WelnoTixPreferences(app)
        prefs.saveFinancialConfig(DriverFinancialConfig(fuelPricePerLiter = 6.5, minNetPerKm = 1.5))
        prefs.saveOverlaySettings(OverlaySettings(opacity = 0.7f, autoHideSeconds = 9, showAddresses = true))
        prefs.saveVoiceSettings(VoiceSettings(speakOfferValue = true, speakGrossPerKm = false))
        prefs.saveVipAlertSettings(VipAlertSettings(enabled = true, minGrossPerKm = 3.1))
        prefs.saveQuickMessageSettings(QuickMessageSettings(messageText = "Olá, estou a caminho"))
        prefs.saveDailyGoalSettings(DailyGoalSettings(targetAmountBrl = 420.0))
        // The dashcam settings live in their own store, so the bundle has to carry them as well.
        DashcamPreferences(app).saveSettings(DashcamPreferences(app).getSettings().copy(resolution = DashcamResolution.P1080, recordAudio = false))
        val exported = prefs.exportAllSettingsBundle(app)
        // What the server stores and hands back is the bundle's JSON.
        val json = Gson().toJson(exported)

        // Clearing the three preference files and dropping cached instances stands in for a fresh
        // install. The defaults asserted next confirm the wipe took effect.
        listOf("welnotix_offer_reader_prefs", "welnotix_dashcam_prefs", "welnotix_cloud_sync_prefs").forEach {
            app.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit()
        }
        resetAppState()
        val fresh = WelnoTixPreferences(app)
        assertEquals(DriverFinancialConfig(), fresh.getFinancialConfig())
        // The bundle is rebuilt from JSON, as a server copy would be, before it is imported.
        fresh.importAllSettingsBundle(app, Gson().fromJson(json, AppSettingsBackupBundle::class.java))
        resetAppState()

        // Exporting again after the restore gives the same bundle, field for field.
        assertEquals(exported, WelnoTixPreferences(app).exportAllSettingsBundle(app))
        assertEquals(6.5, WelnoTixPreferences(app).getFinancialConfig().fuelPricePerLiter, 0.0)
        assertEquals(DashcamResolution.P1080, DashcamPreferences(app).getSettings().resolution)
    }

    @Test
    fun theQuickMessageIsCopiedOnlyWhenEnabled() {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val prefs = WelnoTixPreferences(app)
        prefs.saveQuickMessageSettings(QuickMessageSettings(enabled = false, messageText = "Já estou a caminho!"))
        // With the message disabled, nothing is returned and the clipboard stays empty.
        assertNull(QuickMessageClipboardHelper.copyConfiguredMessageIfEnabled(app))
        assertFalse(clipboard.hasPrimaryClip())

        prefs.saveQuickMessageSettings(QuickMessageSettings(enabled = true, messageText = "Já estou a caminho!"))
        // Once enabled, the configured text is both returned and placed as the primary clip.
        assertEquals("Já estou a caminho!", QuickMessageClipboardHelper.copyConfiguredMessageIfEnabled(app))
        assertEquals("Já estou a caminho!", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
