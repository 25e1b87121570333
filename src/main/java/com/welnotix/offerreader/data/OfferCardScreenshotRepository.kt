package com.welnotix.offerreader.data

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File

/**
 * Saves the cropped offer cards as JPEGs in the app's own files (no permission needed), named by
 * OfferCardScreenshotSpecs, and keeps only the newest ones.
 */
object OfferCardScreenshotRepository {
    private const val FOLDER = "offer_cards"
    private const val MAX_SCREENSHOTS = 200

    @Suppress("UNUSED_PARAMETER")
    @Synchronized
    fun saveOfferCardScreenshot(
        context: Context,
        bitmap: Bitmap,
        historyId: String?,
        detectedAtMillis: Long,
        offerValue: Double?,
        category: String?,
    ) {
        val folder = File(context.filesDir, FOLDER).apply { mkdirs() }
        val file = File(folder, OfferCardScreenshotSpecs.buildScreenshotFileName(detectedAtMillis, offerValue, category))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        file.setLastModified(detectedAtMillis)
        val saved = (folder.listFiles { f -> f.isFile && f.name.endsWith(".jpg") } ?: emptyArray())
            .map { OfferCardScreenshotInfo(it.name, it.name, Uri.fromFile(it).toString(), it.length(), it.lastModified()) }
        OfferCardScreenshotSpecs.selectScreenshotsToPrune(saved, MAX_SCREENSHOTS).forEach { File(folder, it.id).delete() }
    }
}
