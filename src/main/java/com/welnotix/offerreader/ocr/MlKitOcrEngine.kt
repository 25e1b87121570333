/*
 * Runs ML Kit Latin text recognition and returns an OcrDocument paired with the raw recognized
 * string. Each call passes the bitmap through BitmapPreprocessor, awaits the recognizer as a
 * suspending call, copies the line boxes out, then recycles any temporary copy. One recognizer per
 * instance is shared by all calls until close releases it.
 */
package com.welnotix.offerreader.ocr

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.welnotix.offerreader.core.model.OcrDocument
import com.welnotix.offerreader.core.model.OcrLine
import com.welnotix.offerreader.core.model.OcrRect
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class MlKitOcrEngine {
    private val recognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    suspend fun recognize(
        bitmap: Bitmap,
        sourcePackage: String? = null,
        excludedRegions: List<OcrRect> = emptyList(),
    ): Pair<OcrDocument, String> {
        val prepared = BitmapPreprocessor.prepareForOcr(
            source = bitmap,
            excludedRegions = excludedRegions,
        )

        // The try ensures the preprocessed copy is released even when recognition throws or the
        // coroutine is cancelled.
        try {
            // Rotation 0 means the bitmap is taken as already upright.
            val image = InputImage.fromBitmap(prepared.bitmap, 0)
            // Bridges the task callbacks into suspension: success resumes with the Text, and
            // failure rethrows the error from recognize. It waits for the task even when the
            // caller is cancelled, so the finally never recycles a copy the recognizer still reads.
            val visionText = suspendCoroutine<Text> { continuation ->
                recognizer.process(image)
                    .addOnSuccessListener { text -> continuation.resume(text) }
                    .addOnFailureListener { error -> continuation.resumeWithException(error) }
            }

            val lines = buildList {
                visionText.textBlocks.forEach { block ->
                    block.lines.forEach { line ->
                        val bounding = line.boundingBox ?: return@forEach
                        add(
                            OcrLine(
                                text = line.text,
                                boundingBox = OcrRect(
                                    left = bounding.left.toFloat(),
                                    top = bounding.top.toFloat(),
                                    right = bounding.right.toFloat(),
                                    bottom = bounding.bottom.toFloat(),
                                ),
                            ),
                        )
                    }
                }
            }

            // Boxes are in prepared-bitmap space, which may be 1.5 times the input, so excluded
            // regions are scaled to match. Width and height are likewise the prepared size.
            val scaledExcludedRegions = excludedRegions.map { rect ->
                OcrRect(
                    left = rect.left * prepared.scaleFactor,
                    top = rect.top * prepared.scaleFactor,
                    right = rect.right * prepared.scaleFactor,
                    bottom = rect.bottom * prepared.scaleFactor,
                )
            }
            return OcrDocument(
                imageWidth = prepared.bitmap.width,
                imageHeight = prepared.bitmap.height,
                lines = lines,
                sourcePackage = sourcePackage,
                captureMethod = "ocr",
                excludedRegions = scaledExcludedRegions,
            ) to visionText.text
        } finally {
            // Only a preprocessor copy is recycled, and the identity check spares the caller's
            // bitmap. This runs after the result is built, which reads only the dimensions.
            if (prepared.recycleRequired &&
                prepared.bitmap != bitmap &&
                !prepared.bitmap.isRecycled
            ) {
                prepared.bitmap.recycle()
            }
        }
    }

    fun close() {
        recognizer.close()
    }
}
