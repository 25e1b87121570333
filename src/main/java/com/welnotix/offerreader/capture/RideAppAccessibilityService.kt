package com.welnotix.offerreader.capture

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.welnotix.offerreader.core.model.OcrRect
import com.welnotix.offerreader.core.reader.OfferReaderRegistry
import com.welnotix.offerreader.engine.OfferProcessingPipeline

/**
 * Follows the driver's ride apps: keeps the one in front for the screen capture, and hands the
 * Uber app's clicks and visible texts to the pipeline, which tracks the driver's decision.
 */
class RideAppAccessibilityService : AccessibilityService() {

    private val ridePackages = OfferReaderRegistry().supportedPackages()

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val pkg = event.packageName?.toString() ?: return
        // The app's own overlay is not the driver's app.
        if (pkg == packageName) return
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            ScreenCaptureService.foregroundPackage = pkg.takeIf { it in ridePackages }
        }
        if (pkg != UBER_PACKAGE) return
        when (event.eventType) {
            AccessibilityEvent.TYPE_VIEW_CLICKED -> onClick(event)
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> rootInActiveWindow?.let { root ->
                OfferProcessingPipeline.observeUberScreenTexts(this, texts(root), hasValidatedOfferOnScreen = false, sourceLabel = "a11y")
            }
        }
    }

    private fun onClick(event: AccessibilityEvent) {
        val node = event.source
        val texts = (event.text.map { it.toString() } + listOfNotNull(event.contentDescription?.toString()) + (node?.let(::texts) ?: emptyList()))
            .filter { it.isNotBlank() }
            .distinct()
        val childIds = node?.let { n -> (0 until n.childCount).mapNotNull { n.getChild(it)?.viewIdResourceName } } ?: emptyList()
        val bounds = node?.let { n -> Rect().also(n::getBoundsInScreen) }
            ?.let { OcrRect(it.left.toFloat(), it.top.toFloat(), it.right.toFloat(), it.bottom.toFloat()) }
        OfferProcessingPipeline.observeUberClick(this, texts, node?.viewIdResourceName, childIds, bounds)
    }

    /** The texts and content descriptions of a node and of all the nodes below it. */
    private fun texts(node: AccessibilityNodeInfo): List<String> =
        listOfNotNull(node.text?.toString(), node.contentDescription?.toString()).filter { it.isNotBlank() } +
            (0 until node.childCount).flatMap { index -> node.getChild(index)?.let(::texts) ?: emptyList() }

    override fun onInterrupt() {}

    companion object {
        private const val UBER_PACKAGE = "com.ubercab.driver"
    }
}
