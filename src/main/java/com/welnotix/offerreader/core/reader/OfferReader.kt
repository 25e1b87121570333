/*
 * Per-platform reader contract: score an OCR document's platform match, name its screen model, and
 * extract an offer, or null.
 */
package com.welnotix.offerreader.core.reader

import com.welnotix.offerreader.core.model.OcrDocument
import com.welnotix.offerreader.core.model.OfferReadResult

interface OfferReader {
    val platformId: String
    val supportedPackages: Set<String>

    fun detectPlatformScore(doc: OcrDocument): Double
    fun identifyScreenModel(doc: OcrDocument): String?
    fun read(doc: OcrDocument): OfferReadResult?
}
