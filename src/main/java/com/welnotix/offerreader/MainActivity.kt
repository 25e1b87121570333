package com.welnotix.offerreader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.welnotix.offerreader.bridge.FlutterOfferReaderBridge
import com.welnotix.offerreader.capture.ScreenCaptureService
import com.welnotix.offerreader.engine.AnalyzedOfferEvent
import com.welnotix.offerreader.engine.OfferProcessingPipeline
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's start: hosts the Flutter UI and answers its two channels through
 * FlutterOfferReaderBridge. Each analysed offer is streamed to Flutter while it listens.
 */
class MainActivity : FlutterActivity() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var offerListener: ((AnalyzedOfferEvent) -> Unit)? = null
    private var pendingCaptureResult: MethodChannel.Result? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        OfferProcessingPipeline.initialize(applicationContext)
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val bridge = FlutterOfferReaderBridge(applicationContext)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        MethodChannel(messenger, FlutterOfferReaderBridge.METHOD_CHANNEL_NAME).setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "getStatusMap" -> result.success(bridge.getStatusMap())
                    "updateFinancialConfigJson" -> result.success(bridge.updateFinancialConfigJson(call.arguments as String))
                    "getFinancialConfigJson" -> result.success(bridge.getFinancialConfigJson())
                    "updateOverlaySettingsJson" -> result.success(bridge.updateOverlaySettingsJson(call.arguments as String))
                    "syncDynamicModelsJson" -> result.success(bridge.syncDynamicModelsJson(call.arguments as String))
                    "runTestOnImagePath" -> {
                        val path = call.arguments as String
                        scope.launch {
                            runCatching { withContext(Dispatchers.IO) { bridge.runTestOnImagePath(path) } }
                                .onSuccess { result.success(it) }
                                .onFailure { result.error("run_test_failed", it.message, null) }
                        }
                    }
                    "startScreenCapture" -> {
                        // The driver's consent comes back in onActivityResult.
                        pendingCaptureResult = result
                        val projections = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                        startActivityForResult(projections.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE)
                    }
                    "stopScreenCapture" -> {
                        ScreenCaptureService.stop(applicationContext)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                result.error("bad_arguments", e.message, null)
            }
        }

        EventChannel(messenger, FlutterOfferReaderBridge.EVENT_CHANNEL_NAME).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    removeOfferListener()
                    // The pipeline publishes from its worker threads; Flutter takes events on the main thread.
                    val listener: (AnalyzedOfferEvent) -> Unit = { event ->
                        val json = bridge.serializeEvent(event)
                        mainHandler.post { events.success(json) }
                    }
                    offerListener = listener
                    OfferProcessingPipeline.addListener(listener)
                }

                override fun onCancel(arguments: Any?) = removeOfferListener()
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_SCREEN_CAPTURE) return
        val granted = resultCode == Activity.RESULT_OK && data != null
        if (granted) ScreenCaptureService.start(applicationContext, resultCode, data!!)
        pendingCaptureResult?.success(granted)
        pendingCaptureResult = null
    }

    private fun removeOfferListener() {
        offerListener?.let { OfferProcessingPipeline.removeListener(it) }
        offerListener = null
    }

    override fun onDestroy() {
        removeOfferListener()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val REQUEST_SCREEN_CAPTURE = 4107
    }
}
