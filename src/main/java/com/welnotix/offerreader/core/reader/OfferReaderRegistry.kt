/*
 * Holds an ordered list of platform readers and chooses which one parses an OCR document. The
 * default readers share one DynamicRuleEngine, so updateDynamicModels changes the models all of
 * them use. readOffer scores each candidate and keeps those scoring at least 0.45. It tries them
 * from the highest score down and returns the first non-null read, logging a validated result with
 * its elapsed time.
 */
package com.welnotix.offerreader.core.reader

import com.welnotix.offerreader.core.dynamic.DynamicRuleEngine
import com.welnotix.offerreader.core.dynamic.DynamicScreenModel
import com.welnotix.offerreader.core.logging.PiiRedactingLogger
import com.welnotix.offerreader.core.model.OcrDocument
import com.welnotix.offerreader.core.model.OfferReadResult

class OfferReaderRegistry(
    val dynamicRuleEngine: DynamicRuleEngine = DynamicRuleEngine(),
    initialReaders: List<OfferReader>? = null
) {

    /**
     * The default order ends with GenericReader; the list is mutable so that registerReader can
     * change it.
     */
    private val readers: MutableList<OfferReader> = initialReaders?.toMutableList() ?: mutableListOf(
        UberReader(dynamicRuleEngine),
        NineNineReader(dynamicRuleEngine),
        InDriveReader(dynamicRuleEngine),
        IfoodReader(dynamicRuleEngine),
        GenericReader()
    )

    fun registerReader(reader: OfferReader) {
        // Replacing by platformId keeps at most one reader per platform. Inserting at index 0
        // makes the new reader win score ties, because sortedByDescending is stable.
        readers.removeAll { it.platformId == reader.platformId }
        readers.add(0, reader)
    }

    fun updateDynamicModels(models: List<DynamicScreenModel>) {
        dynamicRuleEngine.replaceModels(models)
    }

    fun supportedPackages(): Set<String> {
        return readers.flatMap { it.supportedPackages }.toSet()
    }

    fun readOffer(doc: OcrDocument, allowGenericFallback: Boolean = false): OfferReadResult? {
        val startTimeMs = System.currentTimeMillis()
        // The generic reader is left out unless fallback is requested, whatever its score.
        val candidates = if (allowGenericFallback) readers else readers.filter { it.platformId != "generic" }
        val scoredReaders = candidates.map { reader ->
            reader to reader.detectPlatformScore(doc)
        }.filter { (_, score) ->
            // Summed weights such as 0.30 + 0.15 land just below 0.45 in doubles.
            score >= 0.45 - 1e-9
        }.sortedByDescending { (_, score) ->
            score
        }
        for ((reader, _) in scoredReaders) {
            val result = reader.read(doc)
            // A reader that scores well but returns null lets the next one try; if every reader
            // fails, the result is null.
            if (result != null) {
                if (result.offer.status == "validated") {
                    val processingTime = System.currentTimeMillis() - startTimeMs
                    PiiRedactingLogger.logReadResult("OfferReaderRegistry", result, processingTime)
                }
                return result
            }
        }
        return null
    }
}
