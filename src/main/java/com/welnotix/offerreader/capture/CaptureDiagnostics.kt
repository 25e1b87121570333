/*
 * Bundles capture state, processed-frame count, OCR line count and status text into one value.
 */
package com.welnotix.offerreader.capture

data class CaptureDiagnostics(
    val isCapturing: Boolean,
    val framesProcessed: Int,
    val lastOcrLines: Int,
    val statusText: String
)
