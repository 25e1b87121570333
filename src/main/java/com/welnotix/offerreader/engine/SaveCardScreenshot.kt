/*
 * Hands a card bitmap to the screenshot repository and then recycles it.
 */
package com.welnotix.offerreader.engine

import android.content.Context
import android.graphics.Bitmap
import com.welnotix.offerreader.data.OfferCardScreenshotRepository

internal fun saveOfferCardScreenshot(context: Context, sourceBitmap: Bitmap, historyId: String?, detectedAtMillis: Long, valorCorrida: Double?, category: String?) {
    try {
        OfferCardScreenshotRepository.saveOfferCardScreenshot(context, sourceBitmap, historyId, detectedAtMillis, valorCorrida, category)
    } finally {
        // This runs even when saving throws, so the caller must not use the bitmap afterwards.
        if (!sourceBitmap.isRecycled) sourceBitmap.recycle()
    }
}
