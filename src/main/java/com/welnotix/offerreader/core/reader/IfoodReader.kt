/*
 * Reads iFood offers only through the DynamicRuleEngine. With no engine, or with no active models
 * for "ifood", it scores 0.0, and identifyScreenModel and read return null.
 */
package com.welnotix.offerreader.core.reader

import com.welnotix.offerreader.core.dynamic.DynamicRuleEngine
import com.welnotix.offerreader.core.model.OcrDocument
import com.welnotix.offerreader.core.model.OfferReadResult

/**
 * Leitor da plataforma iFood.
 * Ativo apenas com o motor dinâmico.
 */
class IfoodReader(
    private val dynamicRuleEngine: DynamicRuleEngine? = null
) : OfferReader {

    override val platformId = "ifood"
    override val supportedPackages: Set<String> = setOf(
        "br.com.brainweb.ifood.driver",
    )

    override fun detectPlatformScore(doc: OcrDocument): Double {
        val models = dynamicRuleEngine?.getActiveModels(platformId) ?: return 0.0
        if (models.isEmpty()) return 0.0
        // The score is 0.85 when the capture comes from the listed driver package and 0.3 for any
        // other source.
        return if (doc.sourcePackage in supportedPackages) 0.85 else 0.3
    }

    /**
     * Runs a full tryRead just to take the model id, so it costs as much as read.
     */
    override fun identifyScreenModel(doc: OcrDocument): String? {
        return dynamicRuleEngine?.tryRead(doc, platformId)?.metadata?.screenModelId
    }

    override fun read(doc: OcrDocument): OfferReadResult? {
        return dynamicRuleEngine?.tryRead(doc, platformId)
    }
}
