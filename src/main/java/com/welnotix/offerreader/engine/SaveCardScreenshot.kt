/*
 * Hands a card bitmap to the screenshot repository and then recycles it.
 */
package com.welnotix.offerreader.engine

import android.content.Context
import android.graphics.Bitmap
import com.welnotix.offerreader.data.OfferCardScreenshotRepository

internal fun saveCardScreenshot(appCtx: Context, cardCopy: Bitmap, rideId: String, ts: Long, offerVal: Double?, cat: String) {
    try {
        OfferCardScreenshotRepository.saveOfferCardScreenshot(appCtx, cardCopy, rideId, ts, offerVal, cat)
    } finally {
        // This runs even when saving throws, so the caller must not use the bitmap afterwards.
        if (!cardCopy.isRecycled) cardCopy.recycle()
    }
}
