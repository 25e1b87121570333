/*
 * Feeds bundled offer images to ScreenCaptureService as captured frames, and sends Uber driver app
 * accessibility events to RideAppAccessibilityService. It checks what lands in the ride history,
 * the card screenshots and the pipeline's decision events. A captured offer is recorded once as
 * PENDENTE, and the driver's Aceitar or Recusar click decides it. A rider cancel shown in the
 * window marks the accepted ride CANCELADA. A deferred candidate keeps its entry's platform, and
 * with the copilot off nothing is recorded.
 */
package com.welnotix.offerreader.capture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.welnotix.offerreader.awaitMain
import com.welnotix.offerreader.data.RideHistoryRepository
import com.welnotix.offerreader.data.WelnoTixPreferences
import com.welnotix.offerreader.engine.AutoDecisionEvent
import com.welnotix.offerreader.engine.OfferProcessingPipeline
import com.welnotix.offerreader.engine.acceptDeferredCandidate
import com.welnotix.offerreader.offerEvent
import com.welnotix.offerreader.resetAppState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CompletableFuture

/** Frames as the capture service takes them, and the driver's Uber app as the accessibility service sees it. */
@RunWith(RobolectricTestRunner::class)
class LiveReadingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val decisions = mutableListOf<AutoDecisionEvent>()
    /**
     * The listener appends to decisions, so it is declared after the list and before the init
     * block that registers it.
     */
    private val decisionListener: (AutoDecisionEvent) -> Unit = { decisions += it }

    init {
        resetAppState()
        OfferProcessingPipeline.addAutoDecisionListener(decisionListener)
    }

    private val capture = Robolectric.buildService(ScreenCaptureService::class.java).create().get()
    private val accessibility = Robolectric.buildService(RideAppAccessibilityService::class.java).create().get()

    @After
    fun stopListening() = OfferProcessingPipeline.removeAutoDecisionListener(decisionListener)

    /** A frame of a bundled case; ImageReader frames are mutable bitmaps. */
    private fun frame(case: String) {
        // Decoded asset bitmaps are immutable, so the frame is copied to a mutable ARGB_8888
        // bitmap.
        val bitmap = app.assets.open("test_offers/$case").use { BitmapFactory.decodeStream(it) }.copy(Bitmap.Config.ARGB_8888, true)
        // handleFrame suspends. It runs on a pool thread so that the test thread stays free to
        // turn the main looper, where the OCR answers.
        val reading = CompletableFuture.runAsync { runBlocking { capture.handleFrame(bitmap) } }
        awaitMain { reading.isDone }
    }

    /**
     * Builds an event from the Uber driver package, carrying each given string as one text item.
     */
    private fun uber(type: Int, vararg texts: String) = accessibility.onAccessibilityEvent(
        AccessibilityEvent.obtain(type).apply {
            packageName = "com.ubercab.driver"
            texts.forEach { text.add(it) }
        }
    )

    /**
     * Null when there is no history row for the id.
     */
    private fun decisionOf(id: String) = RideHistoryRepository.findById(app, id)?.decision

    /**
     * listFiles gives null when the folder does not exist, and that reads as no screenshots.
     */
    private fun screenshots() = File(app.filesDir, "offer_cards").listFiles()?.toList() ?: emptyList()

    @Test
    fun aCapturedCardIsRecordedOnceAndTheDriversClicksAndTheRidersCancelDecideIt() {
        // A window change from the Uber package must make it the capture service's foreground
        // package.
        uber(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        assertEquals("com.ubercab.driver", ScreenCaptureService.foregroundPackage)
        frame("uber_exclusivo_18_50.jpg")
        val accepted = OfferProcessingPipeline.latestEvent!!.historyId!!
        // The decision and the card screenshot are written after the reading returns, so the test
        // waits for both.
        awaitMain { decisionOf(accepted) != null && screenshots().isNotEmpty() }
        assertEquals("PENDENTE", decisionOf(accepted))
        // The screenshot's name ends with the value 18.50, written as 18-50, and the UberX
        // category.
        assertTrue(screenshots().single().name.endsWith("_R18-50_UberX.jpg"))
        frame("uber_exclusivo_18_50.jpg")
        // The same card read again must not add a second history row.
        assertEquals(1, RideHistoryRepository.listAll(app).size)

        uber(AccessibilityEvent.TYPE_VIEW_CLICKED, "Aceitar")
        awaitMain { decisionOf(accepted) == "ACEITA" && decisions.isNotEmpty() }
        // Exactly one decision event, for the accepted ride, with accepted set to true.
        assertEquals(listOf(accepted to true), decisions.map { it.historyId to it.accepted })

        frame("uber_comfort_12_40.jpg")
        val rejected = OfferProcessingPipeline.latestEvent!!.historyId!!
        awaitMain { decisionOf(rejected) != null }
        uber(AccessibilityEvent.TYPE_VIEW_CLICKED, "Recusar")
        awaitMain { decisionOf(rejected) == "RECUSADA" }

        // The cancel text is put in the active window's content, and it must mark the earlier
        // accepted ride as CANCELADA.
        val screen = AccessibilityNodeInfo.obtain()
        shadowOf(screen).addChild(AccessibilityNodeInfo.obtain().apply { text = "O passageiro cancelou a viagem" })
        shadowOf(accessibility).setRootInActiveWindow(screen)
        uber(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        awaitMain { decisionOf(accepted) == "CANCELADA" }
    }

    @Test
    fun aDeferredCandidateIsAcceptedUnderItsEntrysPlatform() {
        // The same offer, moved to platform "99" before it is recorded.
        val event = offerEvent().let { it.copy(readResult = it.readResult.copy(offer = it.readResult.offer.copy(platform = "99"))) }
        val ride = RideHistoryRepository.recordOffer(app, event)
        // The candidate carries the recorded ride's id and timestamp, so the decision lands on
        // that history row.
        acceptDeferredCandidate(app, OfferProcessingPipeline.DeferredQueuedCandidate(ride.id, 18.5, null, ride.timestampMs), "driver_tap")
        assertEquals("ACEITA", decisionOf(ride.id))
        assertEquals("99", decisions.single().platform)
    }

    @Test
    fun withTheCopilotOffNothingIsRecorded() {
        // With the copilot off, neither the frame nor the click may leave a history row. A null
        // listFiles shows that the offer_cards folder was never created.
        WelnoTixPreferences(app).setCopilotEnabled(false)
        uber(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        frame("uber_exclusivo_18_50.jpg")
        uber(AccessibilityEvent.TYPE_VIEW_CLICKED, "Aceitar")
        assertEquals(emptyList<Any>(), RideHistoryRepository.listAll(app))
        assertNull(File(app.filesDir, "offer_cards").listFiles())
    }
}
