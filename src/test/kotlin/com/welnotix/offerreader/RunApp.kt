package com.welnotix.offerreader

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Button
import com.welnotix.offerreader.bridge.FlutterOfferReaderBridge.Companion.METHOD_CHANNEL_NAME
import com.welnotix.offerreader.ui.TestModeActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Starts the app in Robolectric, its host (README: "Run the app"): launches MainActivity, plays the
 * Flutter side on its method channel, opens TestModeActivity on the same image, prints what comes
 * back and saves a PNG of each screen under target/screens. `-Dimage=<path>` picks the image;
 * without it a bundled case is read. Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    private val screens = File("target/screens").apply { mkdirs() }

    private fun screenshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        val width = root.width.coerceAtLeast(1)
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        root.layout(0, 0, width, root.measuredHeight)
        val bitmap = Bitmap.createBitmap(width, root.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(screens, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: ${file.absolutePath}")
    }

    private fun call(messenger: io.flutter.plugin.common.BinaryMessenger, method: String, arguments: Any? = null): Any? {
        var answer: Any? = null
        var done = false
        messenger.invokeMethod(METHOD_CHANNEL_NAME, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result; done = true }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode: $errorMessage"; done = true }
            override fun notImplemented() { answer = "not implemented"; done = true }
        })
        awaitMain(120_000) { done }
        println("$method -> $answer")
        return answer
    }

    @Test
    fun run() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screenshot(main, "main_activity")
        val messenger = main.flutterEngine!!.dartExecutor.binaryMessenger
        call(messenger, "getStatusMap")
        val image = System.getProperty("image")?.takeIf { it.isNotBlank() }?.let { File(it) }
            ?: caseFile(main, "uber_exclusivo_18_50.jpg")
        call(messenger, "runTestOnImagePath", image.absolutePath)

        val testMode = Robolectric.buildActivity(TestModeActivity::class.java).setup().get()
        allViews(testMode.window.decorView).filterIsInstance<Button>().first { it.text.startsWith("Testar:") }.performClick()
        awaitMain(120_000) { allViews(testMode.window.decorView).any { it is android.widget.TextView && it.text.contains("CLASSIFICAÇÃO") } }
        screenshot(testMode, "test_mode_activity")
    }
}
