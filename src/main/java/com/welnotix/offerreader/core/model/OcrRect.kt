/*
 * Models a float-pixel rectangle with clamped size, center, intersection test and an overlap ratio
 * relative to its own area.
 */
package com.welnotix.offerreader.core.model

import kotlin.math.max
import kotlin.math.min

/**
 * Retângulo desacoplado do Android Rect, usado para as regiões do OCR.
 */
data class OcrRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    /**
     * Inverted edges clamp to zero, giving no area.
     */
    val width: Float get() = max(0f, right - left)
    val height: Float get() = max(0f, bottom - top)
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f

    /**
     * Touching edges do not count; marginPx widens this box on all sides.
     */
    fun intersects(other: OcrRect, marginPx: Float = 0f): Boolean =
        left - marginPx < other.right &&
            right + marginPx > other.left &&
            top - marginPx < other.bottom &&
            bottom + marginPx > other.top

    fun overlapRatioWith(other: OcrRect): Float {
        val leftMax = max(left, other.left)
        val topMax = max(top, other.top)
        val rightMin = min(right, other.right)
        val bottomMin = min(bottom, other.bottom)
        if (rightMin <= leftMax || bottomMin <= topMax) return 0f
        val intersection = (rightMin - leftMax) * (bottomMin - topMax)
        // The area floor of one keeps sub-pixel boxes below 1.0; a 10x10 box fully inside a larger
        // one yields 1.0.
        val reference = max(1f, width * height)
        return intersection / reference
    }
}
