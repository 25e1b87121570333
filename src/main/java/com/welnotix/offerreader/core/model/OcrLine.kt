/*
 * Pairs one recognized text fragment with its pixel bounding rectangle.
 */
package com.welnotix.offerreader.core.model

data class OcrLine(
    val text: String,
    val boundingBox: OcrRect
)
