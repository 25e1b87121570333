/*
 * Robolectric tests that drive TestModeActivity's preview button, start FloatingOverlayService by
 * hand from the intent the click queued, then read bundled cases and check the overlay card and
 * the last spoken text. The init block resets app state, grants the overlay permission and saves
 * overlay settings before any activity is built, so every test starts from the same preferences.
 * windows() keeps only TYPE_APPLICATION_OVERLAY views. The service is created only through
 * preview(), and card() and spoken() read its window and its TextToSpeech afterwards.
 */
package com.welnotix.offerreader.overlay

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import android.widget.TextView
import com.welnotix.offerreader.allViews
import com.welnotix.offerreader.bridge.FlutterOfferReaderBridge
import com.welnotix.offerreader.button
import com.welnotix.offerreader.data.OverlaySettings
import com.welnotix.offerreader.data.VipAlertSettings
import com.welnotix.offerreader.data.WelnoTixPreferences
import com.welnotix.offerreader.engine.OfferProcessingPipeline
import com.welnotix.offerreader.readCase
import com.welnotix.offerreader.resetAppState
import com.welnotix.offerreader.ui.TestModeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FloatingOverlayServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow of the main looper runs posted work and advances fake time when the tests idle
     * it.
     */
    private val mainLooper = shadowOf(Looper.getMainLooper())

    init {
        resetAppState()
        // Granted here for every test. The permission test turns it off again before it builds its
        // activity.
        ShadowSettings.setCanDrawOverlays(true)
        // The 20-second auto-hide is what the timeout step waits out with idleFor(20 s).
        WelnoTixPreferences(app).saveOverlaySettings(OverlaySettings(showOfferValue = true, autoHideSeconds = 20))
    }

    /** The overlay windows on screen (the activity's own window aside). */
    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /**
     * single() throws unless exactly one overlay window is showing, so each card() call also
     * checks that there is only one. The window's TextViews are joined one per line, in view
     * order.
     */
    private fun card() = allViews(windows().single()).filterIsInstance<TextView>().joinToString("\n") { it.text }

    private fun spoken(): String {
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Nothing has been spoken until the shadow's init listener is fired. Calling
        // onInit(SUCCESS) once lets the service speak, and idling the main looper runs any speech
        // it posted.
        if (tts.lastSpokenText == null) tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        mainLooper.idle()
        return tts.lastSpokenText
    }

    /** TestModeActivity's preview button, and the service the system would start for it. */
    private fun preview(activity: TestModeActivity): ServiceController<FloatingOverlayService> {
        button(activity.window.decorView, "Pré-visualizar").performClick()
        // Robolectric does not run a service on startService, so the intent recorded for the click
        // is built into the service and taken through create and startCommand(flags 0, startId 1).
        return Robolectric.buildService(FloatingOverlayService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @Test
    fun thePreviewShowsAndSpeaksEachOfferUntilDismissedOrTimedOutAndStopsWhenSwitchedOff() {
        val activity = Robolectric.buildActivity(TestModeActivity::class.java).setup().get()
        readCase(activity, "uber_exclusivo_18_50.jpg")
        val overlay = preview(activity)
        // The case read before the preview is already on the card when the service is created.
        assertTrue(card(), card().startsWith("VERDE · UBER\nR$ 18,50\nR$ 2,06/km"))

        readCase(activity, "uber_comfort_12_40.jpg")
        assertTrue(card(), card().startsWith("VERMELHO · UBER\nR$ 12,40"))
        // The first spoken() call may fire the init and the second returns the text. Both calls
        // read the same utterance for the red offer.
        assertTrue(spoken(), spoken().startsWith("Não aceitar corrida"))

        OfferProcessingPipeline.dismissActiveOverlayImmediately()
        // Idling lets the posted removal run before the window count is checked.
        mainLooper.idle()
        assertEquals(0, windows().size)

        readCase(activity, "99pop_23_40.jpg")
        assertEquals(1, windows().size)
        // Twenty seconds of fake time equal autoHideSeconds, so the card hides itself without a
        // dismissal.
        mainLooper.idleFor(Duration.ofSeconds(20))
        assertEquals(0, windows().size)

        readCase(activity, "99pop_23_40.jpg")
        FlutterOfferReaderBridge(app).updateOverlaySettingsJson("""{"enabled":false}""")
        // Switching the overlay off through the bridge JSON asks the system to stop the service.
        // Robolectric only records that request.
        assertEquals(FloatingOverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Because the stop is only recorded, the controller is destroyed by hand, and only then is
        // the window expected to be gone.
        overlay.destroy()
        assertEquals(0, windows().size)
    }

    @Test
    fun anOfferThatMeetsTheVipRuleIsAnnouncedAsVip() {
        // The same Uber case shows R$ 2,06/km, which is at least 2.0, so it meets the VIP rule.
        // The chime is off, so only speech is checked.
        WelnoTixPreferences(app).saveVipAlertSettings(VipAlertSettings(enabled = true, minGrossPerKm = 2.0, playChime = false))
        val activity = Robolectric.buildActivity(TestModeActivity::class.java).setup().get()
        // Here the service starts before the case is read, unlike in the first test.
        val overlay = preview(activity)
        readCase(activity, "uber_exclusivo_18_50.jpg")
        assertTrue(spoken(), spoken().startsWith("Corrida VIP! Aceitar agora"))
        overlay.destroy()
    }

    @Test
    fun withoutTheOverlayPermissionThePreviewOnlyExplains() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = Robolectric.buildActivity(TestModeActivity::class.java).setup().get()
        button(activity.window.decorView, "Pré-visualizar").performClick()
        // Without the permission the click only shows a toast. No service intent is queued and no
        // window appears.
        assertEquals("Conceda permissão de overlay na tela principal.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(0, windows().size)
    }
}
