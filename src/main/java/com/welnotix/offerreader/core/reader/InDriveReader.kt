/*
 * Reads inDrive offers only through the DynamicRuleEngine. With no engine, or with no active
 * models for "indrive", the score is 0.0, and identifyScreenModel and read return null.
 */
package com.welnotix.offerreader.core.reader

import com.welnotix.offerreader.core.dynamic.DynamicRuleEngine
import com.welnotix.offerreader.core.model.OcrDocument
import com.welnotix.offerreader.core.model.OfferReadResult

/**
 * Leitor da plataforma inDrive — 100% dinâmico.
 * Ativo apenas com modelos gerados pelo motor dinâmico.
 */
class InDriveReader(
    private val dynamicRuleEngine: DynamicRuleEngine? = null
) : OfferReader {

    override val platformId = "indrive"
    override val supportedPackages: Set<String> = setOf(
        "sinet.startup.inDriver",
    )

    override fun detectPlatformScore(doc: OcrDocument): Double {
        val models = dynamicRuleEngine?.getActiveModels(platformId) ?: return 0.0
        if (models.isEmpty()) return 0.0
        // The score is 0.85 when the document's sourcePackage is the inDrive package and 0.3
        // otherwise.
        return if (doc.sourcePackage in supportedPackages) 0.85 else 0.3
    }

    /**
     * Performs a complete tryRead only to pull the screen model id, so it repeats the work of
     * read.
     */
    override fun identifyScreenModel(doc: OcrDocument): String? {
        return dynamicRuleEngine?.tryRead(doc, platformId)?.metadata?.screenModelId
    }

    override fun read(doc: OcrDocument): OfferReadResult? {
        return dynamicRuleEngine?.tryRead(doc, platformId)
    }
}
