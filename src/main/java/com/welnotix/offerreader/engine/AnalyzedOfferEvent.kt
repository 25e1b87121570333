package com.welnotix.offerreader.engine

import com.welnotix.offerreader.core.calculator.ProfitabilityResult
import com.welnotix.offerreader.core.model.OfferReadResult

/**
 * @param historyId  ID do histórico desta análise. Null por padrão.
 */
data class AnalyzedOfferEvent(
    val readResult:    OfferReadResult,
    val profitability: ProfitabilityResult,
    val rawOcrText:    String?,
    val timestampMs:   Long   = System.currentTimeMillis(),
    val historyId:     String? = null
)
