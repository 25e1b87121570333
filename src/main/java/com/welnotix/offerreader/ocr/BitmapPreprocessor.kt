/*
 * Prepares a bitmap for text recognition. Images narrower than 420 pixels are enlarged by 1.5, and
 * caller-given regions are painted white so nothing in them is read. If neither step applies, the
 * source is returned untouched. Otherwise a new ARGB_8888 copy is drawn, and PreparedBitmap
 * records the factor and the original size.
 */
package com.welnotix.offerreader.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.welnotix.offerreader.core.model.OcrRect

object BitmapPreprocessor {
    fun prepareForOcr(
        source: Bitmap,
        excludedRegions: List<OcrRect> = emptyList(),
        enhanceContrast: Boolean = false,
    ): PreparedBitmap {
        // Narrow images are upscaled before recognition.
        val scaleFactor = if (source.width < 420) 1.5f else 1f
        // Fast path: no copy is made, so the returned bitmap is the source and the flag is false.
        if (scaleFactor == 1f && excludedRegions.isEmpty()) {
            return PreparedBitmap(
                bitmap = source,
                scaleFactor = 1f,
                originalWidth = source.width,
                originalHeight = source.height,
                recycleRequired = false,
            )
        }

        // A 400 by 300 source becomes 600 by 450, and each side is kept at least one pixel.
        val scaledWidth = (source.width * scaleFactor).toInt().coerceAtLeast(1)
        val scaledHeight = (source.height * scaleFactor).toInt().coerceAtLeast(1)
        val target = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(target)

        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        if (scaleFactor > 1f) {
            canvas.save()
            canvas.scale(scaleFactor, scaleFactor)
            canvas.drawBitmap(source, 0f, 0f, paint)
            canvas.restore()
        } else {
            canvas.drawBitmap(source, 0f, 0f, paint)
        }

        if (excludedRegions.isNotEmpty()) {
            val maskPaint = Paint().apply {
                color = Color.WHITE
                style = Paint.Style.FILL
            }
            // Rectangles arrive in source coordinates, so they are scaled with the image: left 10
            // on that 400-wide source is filled from 15.
            excludedRegions.forEach { rect ->
                canvas.drawRect(
                    rect.left * scaleFactor,
                    rect.top * scaleFactor,
                    rect.right * scaleFactor,
                    rect.bottom * scaleFactor,
                    maskPaint,
                )
            }
        }

        // The flag is true here because target is a fresh copy that the caller owns and must
        // release.
        return PreparedBitmap(
            bitmap = target,
            scaleFactor = scaleFactor,
            originalWidth = source.width,
            originalHeight = source.height,
            recycleRequired = true,
        )
    }

    data class PreparedBitmap(
        val bitmap: Bitmap,
        val scaleFactor: Float,
        val originalWidth: Int,
        val originalHeight: Int,
        val recycleRequired: Boolean,
    )
}
