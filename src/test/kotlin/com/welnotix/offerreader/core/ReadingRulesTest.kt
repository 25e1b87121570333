/*
 * Unit tests of the pure reading rules, run without Android. They cover how Brazilian numbers and
 * OCR letter slips are parsed, and how the validator sets status, confidence and review from
 * missing, invalid or implausible fields and the app's own per-km estimate. They also check the
 * generic reader's pickup-then-trip order, the row-then-column line sort, and where the
 * profitability calculator draws the classification lines.
 */
package com.welnotix.offerreader.core

import com.welnotix.offerreader.core.calculator.DriverFinancialConfig
import com.welnotix.offerreader.core.calculator.ProfitabilityCalculator
import com.welnotix.offerreader.core.calculator.ProfitabilityClassification.AMARELO
import com.welnotix.offerreader.core.calculator.ProfitabilityClassification.INCOMPLETO
import com.welnotix.offerreader.core.calculator.ProfitabilityClassification.VERDE
import com.welnotix.offerreader.core.calculator.ProfitabilityClassification.VERMELHO
import com.welnotix.offerreader.core.model.OcrDocument
import com.welnotix.offerreader.core.model.OcrLine
import com.welnotix.offerreader.core.model.OcrRect
import com.welnotix.offerreader.core.model.OfferExtractionMetadata
import com.welnotix.offerreader.core.model.RideOffer
import com.welnotix.offerreader.core.normalizer.BrazilianNumberNormalizer
import com.welnotix.offerreader.core.reader.GenericReader
import com.welnotix.offerreader.core.validation.OfferValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReadingRulesTest {

    /**
     * The default is R$ 20 over 2 + 8 km and 5 + 15 min. Confidence starts at 0.0, so any
     * confidence seen afterwards is set by the validator.
     */
    private fun offer(
        value: Double? = 20.0, pickupKm: Double? = 2.0, tripKm: Double? = 8.0,
        pickupMin: Int? = 5, tripMin: Int? = 15,
    ) = RideOffer("uber", value, pickupKm, tripKm, pickupMin, tripMin, "Rua A", "Rua B", confidence = 0.0, status = "validated")

    private val metadata = OfferExtractionMetadata(screenModelId = "TEST")

    @Test
    fun normalizerReadsBrazilianNumbersAndOcrConfusions() {
        // A comma is the decimal mark and dots group thousands: "1.234,56" is 1234.56.
        assertEquals(1234.56, BrazilianNumberNormalizer.parseFlexibleDecimal("1.234,56")!!, 1e-9)
        // Three digits after a lone dot read as thousands (1500), while two read as decimals
        // (1.5).
        assertEquals(1500.0, BrazilianNumberNormalizer.parseFlexibleDecimal("1.500")!!, 1e-9)
        assertEquals(1.5, BrazilianNumberNormalizer.parseFlexibleDecimal("1.50")!!, 1e-9)
        // The OCR slips l for 1 and O for 0 are read as digits, so "R$ l8,5O" is 18.5.
        assertEquals(18.5, BrazilianNumberNormalizer.parseCurrencyBrl("R$ l8,5O")!!, 1e-9)
        // Without the R$ sign no currency value is read.
        assertNull(BrazilianNumberNormalizer.parseCurrencyBrl("18,50"))
        // Metres become kilometres: 850 / 1000 = 0.85.
        assertEquals(0.85, BrazilianNumberNormalizer.parseDistanceKm("850", "m")!!, 1e-9)
        assertNull(BrazilianNumberNormalizer.parseDistanceKm("3", "mi"))
        // Hours and minutes add up: 1 × 60 + 30 = 90.
        assertEquals(90, BrazilianNumberNormalizer.parseDurationMinutes("1", "30"))
        assertNull(BrazilianNumberNormalizer.parseDurationMinutes(null, "x"))
        // Accents are dropped, the text is lowercased, and inner runs of spaces shrink to one
        // while the ends are trimmed.
        assertEquals("distancia ate o embarque", BrazilianNumberNormalizer.foldAsciiLower("  Distância  até o EMBARQUE "))
        assertEquals("Osasco", BrazilianNumberNormalizer.stripLeadingBullet("• Osasco"))
        // A leading "o " is dropped like a bullet.
        assertEquals("Rua A", BrazilianNumberNormalizer.stripLeadingBullet("o Rua A"))
    }

    @Test
    fun validatorStatusFollowsMissingInvalidAndConfidence() {
        // A complete offer at confidence 0.9 validates without manual review.
        val complete = OfferValidator.validate(offer(), metadata, 0.9)
        assertEquals("validated", complete.offer.status)
        assertEquals(false, complete.metadata.requiresManualReview)

        // A missing value gives incomplete, caps confidence at 0.55, and the first warning names
        // the ride value.
        val missing = OfferValidator.validate(offer(value = null), metadata, 0.9)
        assertEquals("incomplete", missing.offer.status)
        assertTrue(missing.offer.confidence <= 0.55)
        assertTrue(missing.metadata.validationWarnings.first().contains("valor da corrida"))

        // A R$ 1 value without times is invalid, with confidence at most 0.3, and goes to manual
        // review.
        val invalid = OfferValidator.validate(offer(value = 1.0, pickupMin = null, tripMin = null), metadata, 0.9)
        assertEquals("invalid", invalid.offer.status)
        assertTrue(invalid.offer.confidence <= 0.3)
        assertTrue(invalid.metadata.requiresManualReview)

        // 8 km in 2 min is 240 km/h: an OCR slip between km and min.
        val tooFast = OfferValidator.validate(offer(tripMin = 2), metadata, 0.9)
        assertEquals("low_confidence", tooFast.offer.status)
    }

    @Test
    fun validatorComparesTheAppsPerKmEstimate() {
        // The offer gives 20 / (2 + 8) = 2.00 per km, near the app's 1.98, so the check passes and
        // confidence rises from 0.8 to 0.9.
        val matching = OfferValidator.validate(offer(), metadata.copy(estimatedPerKmFromApp = 1.98), 0.8)
        assertEquals(true, matching.metadata.checksumPassed)
        assertEquals(0.9, matching.offer.confidence, 1e-9)

        // An estimate of 3.00 against 2.00 fails the check and lowers the status to
        // low_confidence.
        val diverging = OfferValidator.validate(offer(), metadata.copy(estimatedPerKmFromApp = 3.0), 0.9)
        assertEquals(false, diverging.metadata.checksumPassed)
        assertEquals("low_confidence", diverging.offer.status)
    }

    @Test
    fun theGenericReaderTakesPickupThenTripInReadingOrder() {
        // Each line is 30 tall, and the tops 50 apart place them on separate rows.
        fun line(text: String, top: Float) = OcrLine(text, OcrRect(10f, top, 300f, top + 30f))
        val doc = OcrDocument(720, 400, listOf(line("R$ 20,00", 10f), line("5 min (2,0 km)", 60f), line("15 min (8,0 km)", 110f)))
        // The first "min (km)" line is read as pickup and the second as trip.
        val offer = GenericReader().read(doc)!!.offer
        assertEquals(listOf(2.0, 8.0), listOf(offer.pickupDistanceKm, offer.tripDistanceKm))
        assertEquals(listOf(5, 15), listOf(offer.pickupTimeMinutes, offer.tripTimeMinutes))
    }

    @Test
    fun linesGoInRowsThenLeftToRightWhateverOrderTheyArrivedIn() {
        // Each line is 10 tall. Lines a and b, with tops 5 apart, share a row, where b at left 50
        // comes before a at left 100, and c follows.
        fun line(text: String, top: Float, left: Float) = OcrLine(text, OcrRect(left, top, left + 40f, top + 10f))
        val lines = listOf(line("a", 0f, 100f), line("b", 5f, 50f), line("c", 10f, 0f))
        listOf(lines, lines.reversed()).forEach {
            // Both the given order and its reverse must give the same sorted order.
            assertEquals(listOf("b", "a", "c"), OcrDocument(200, 100, it).activeLinesSorted().map { line -> line.text })
        }
    }

    @Test
    fun classificationThresholds() {
        assertEquals(VERDE, ProfitabilityCalculator.classifyMetric(1.80, 1.30, 1.80))
        assertEquals(AMARELO, ProfitabilityCalculator.classifyMetric(1.30, 1.80, 1.30))
        // 1.29 is under 1.30, so it is red, and a null metric is INCOMPLETO.
        assertEquals(VERMELHO, ProfitabilityCalculator.classifyMetric(1.29, 1.30, 1.80))
        assertEquals(INCOMPLETO, ProfitabilityCalculator.classifyMetric(null, 1.30, 1.80))

        val config = DriverFinancialConfig()
        // R$ 20 over 10 km and 20 min: 2.00/km and 60.00/h gross, 11.50 net.
        val green = ProfitabilityCalculator.calculate(offer(), config)
        // A cost of 8.50 over the 10 km is 0.85 per km, and the profit is 20 − 8.50 = 11.50.
        assertEquals(VERDE, green.classification)
        assertEquals(8.5, green.totalEstimatedCost!!, 1e-9)
        assertEquals(11.5, green.estimatedProfit!!, 1e-9)

        // R$ 15 gives 1.50/km and 45/h gross, which is yellow; R$ 12 gives 1.20/km and 36/h, which
        // is red.
        assertEquals(AMARELO, ProfitabilityCalculator.calculate(offer(value = 15.0), config).classification)
        assertEquals(VERMELHO, ProfitabilityCalculator.calculate(offer(value = 12.0), config).classification)
        // Multiple stops while the config forbids stops turn even the green R$ 20 offer red.
        assertEquals(VERMELHO, ProfitabilityCalculator.calculate(offer(), config.copy(allowStops = false), hasMultipleStops = true).classification)
        // A minimum of 12 per trip, above the 11.50 net, turns it red.
        assertEquals(VERMELHO, ProfitabilityCalculator.calculate(offer(), config.copy(minNetProfitPerTrip = 12.0)).classification)
        // When classifying on net instead of gross, with the per-km and per-hour minimums lowered,
        // the R$ 15 offer is yellow.
        assertEquals(AMARELO, ProfitabilityCalculator.calculate(offer(value = 15.0), config.copy(useGrossForClassification = false, minNetPerKm = 0.5, minNetPerHour = 10.0)).classification)

        // Without pickup minutes, no classification or profit is given, only a partial
        // calculation.
        val partial = ProfitabilityCalculator.calculate(offer(pickupMin = null), config)
        assertEquals(INCOMPLETO, partial.classification)
        assertTrue(partial.isPartialCalculation)
        assertNull(partial.estimatedProfit)
    }
}
