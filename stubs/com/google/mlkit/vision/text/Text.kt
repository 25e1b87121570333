/*
 * Stand-in for ML Kit's recognised Text (com.google.mlkit:text-recognition): blocks of lines, each line
 * with its text and its box in the input bitmap's pixels.
 */
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {
    val text: String get() = textBlocks.joinToString("\n") { it.text }

    class TextBlock(val lines: List<Line>) {
        val text: String get() = lines.joinToString("\n") { it.text }
    }

    class Line(val text: String, val boundingBox: Rect?)
}
