/*
 * Plays the Dart side of MainActivity's Flutter channels through the engine's binary messenger.
 * Each call is sent on the method channel, and the test turns the main looper until one of the
 * result callbacks fires. The tests check that the status map and the model sync answer, and that
 * an image reading is both returned and streamed on the event channel. They also check that a new
 * financial config changes the classification, that screen capture asks for consent, and that bad
 * arguments answer an error code.
 */
package com.welnotix.offerreader

import android.app.Activity
import android.media.projection.MediaProjectionManager
import com.google.gson.Gson
import com.welnotix.offerreader.bridge.FlutterOfferReaderBridge.Companion.EVENT_CHANNEL_NAME
import com.welnotix.offerreader.bridge.FlutterOfferReaderBridge.Companion.METHOD_CHANNEL_NAME
import com.welnotix.offerreader.core.calculator.DriverFinancialConfig
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side of the app's two channels. */
@RunWith(RobolectricTestRunner::class)
class MainActivityChannelsTest {
    /**
     * Kotlin runs initializers in declaration order, so this block sits above the properties: the
     * singletons are reset before the activity below is built.
     */
    init { resetAppState() }

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /**
     * Each of the three callbacks sets done, so call can wait on it whatever the outcome; error
     * keeps only the code, or "notImplemented".
     */
    private class Answer : MethodChannel.Result {
        var value: Any? = null
        var error: String? = null
        var done = false
        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode; done = true }
        override fun notImplemented() { error = "notImplemented"; done = true }
    }

    /**
     * Sends the call and turns the main looper until it is answered, failing after the awaitMain
     * default of 30 seconds.
     */
    private fun call(method: String, arguments: Any? = null): Answer =
        Answer().also { messenger.invokeMethod(METHOD_CHANNEL_NAME, method, arguments, it); awaitMain { it.done } }

    /**
     * Gson reads the reading's JSON into a map of maps, so numbers inside come back as doubles.
     */
    @Suppress("UNCHECKED_CAST")
    private fun profitabilityOf(offerJson: String) =
        (Gson().fromJson(offerJson, Map::class.java) as Map<String, Any?>)["profitability"] as Map<String, Any?>

    @Test
    fun statusMapAndDynamicModels() {
        val status = call("getStatusMap").value as Map<*, *>
        assertEquals(true, status["copilot_enabled"])
        assertEquals(false, status["screen_capture_active"])
        val models = """[{"id":"a","platform":"Uber","model_name":"A","rules":{},"is_active":true},
            {"id":"b","platform":"99Pop","model_name":"B","rules":{},"is_active":false}]"""
        // Of the two models only "a" has is_active true, and the expected answer is 1.
        assertEquals(1, call("syncDynamicModelsJson", models).value)
    }

    @Test
    fun anImageIsReadStreamedAndFollowsTheFinancialConfig() {
        val events = mutableListOf<Any?>()
        // Every event streamed on the event channel is appended to events, in order.
        messenger.listen(EVENT_CHANNEL_NAME, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
        })
        val path = caseFile(activity, "uber_exclusivo_18_50.jpg").path
        val first = call("runTestOnImagePath", path).value as String
        // The whole JSON is the failure message, so a wrong value shows the full reading.
        assertTrue(first, first.contains("\"offer_value\":18.5"))
        assertEquals("VERDE", profitabilityOf(first)["classification"])
        // The event arrives after the method's answer, so the test waits for it, then expects the
        // same string.
        awaitMain { events.isNotEmpty() }
        assertEquals(first, events.single())

        val demanding = Gson().toJson(DriverFinancialConfig(minNetPerKm = 3.0, targetNetPerKm = 4.0))
        assertEquals(true, call("updateFinancialConfigJson", demanding).value)
        // The same image, read after the stricter per-km minimum and target, must now classify as
        // VERMELHO.
        assertEquals("VERMELHO", profitabilityOf(call("runTestOnImagePath", path).value as String)["classification"])

        // After cancel, no sink is listening, so the third reading adds no event and only the
        // first two stay.
        messenger.cancel(EVENT_CHANNEL_NAME)
        call("runTestOnImagePath", path)
        assertEquals(2, events.size)
    }

    @Test
    fun screenCaptureAsksForConsentAndStops() {
        val answer = Answer()
        // The answer comes only after the consent screen returns, so call, which would wait for
        // it, cannot be used here.
        messenger.invokeMethod(METHOD_CHANNEL_NAME, "startScreenCapture", null, answer)
        val consent = shadowOf(activity).nextStartedActivityForResult
        val projections = activity.getSystemService(MediaProjectionManager::class.java)
        assertEquals(projections!!.createScreenCaptureIntent().component, consent.intent.component)
        // Cancelling the consent dialog must answer false to the pending call.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals(false, answer.value)

        assertEquals(true, call("stopScreenCapture").value)
        assertEquals(false, (call("getStatusMap").value as Map<*, *>)["screen_capture_active"])
    }

    @Test
    fun aMalformedCallAnswersAnError() {
        // Unparseable JSON and a null argument both answer the bad_arguments code.
        assertEquals("bad_arguments", call("updateFinancialConfigJson", "{not json").error)
        assertEquals("bad_arguments", call("syncDynamicModelsJson", null).error)
    }
}
