/*
 * Stand-in for ML Kit's TextRecognizerOptions (com.google.mlkit:text-recognition): the Latin script,
 * which the tesseract-backed TextRecognizer reads as Portuguese.
 */
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor(val tesseractLanguage: String) {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions("por")
    }
}
