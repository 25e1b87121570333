/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), which is not served here and whose
 * recognizer runs native Android code. It only carries the bitmap that TextRecognizer.process reads.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
