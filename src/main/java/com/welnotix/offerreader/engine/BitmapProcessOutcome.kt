/*
 * Pairs an optional analyzed offer event with the OCR line results.
 */
package com.welnotix.offerreader.engine

data class BitmapProcessOutcome(
    val event: AnalyzedOfferEvent?,
    val ocrLinesCount: Int,
    /** Texto bruto do OCR. */
    val ocrTexts: List<String> = emptyList()
)
