/*
 * Reads an offer card from any unrecognised app using broad regex heuristics. detectPlatformScore
 * gives 0.25 only when the text has both an R$ amount and a km distance. read takes the price from
 * filtered lines and distances and minutes from all lines, then hands a low-confidence RideOffer
 * with fixed fallback metadata to OfferValidator.
 */
package com.welnotix.offerreader.core.reader

import com.welnotix.offerreader.core.model.OcrDocument
import com.welnotix.offerreader.core.model.OfferExtractionMetadata
import com.welnotix.offerreader.core.model.OfferReadResult
import com.welnotix.offerreader.core.model.RideOffer
import com.welnotix.offerreader.core.normalizer.BrazilianNumberNormalizer
import com.welnotix.offerreader.core.validation.OfferValidator

/**
 * Fallback genérico — utiliza heurísticas muito amplas para tentar
 * extrair informações de qualquer card de oferta desconhecida.
 */
class GenericReader : OfferReader {

    override val platformId = "generic"
    override val supportedPackages = emptySet<String>() // Leitor para qualquer app desconhecido

    /**
     * The lookbehind rejects amounts written right after a plus sign, and cents need exactly two
     * digits, so "R$ 12,5" matches only as "R$ 12".
     */
    private val currencyRegex = Regex("""(?i)(?<!\+)R\$\s*([0-9]+(?:[.,][0-9]{2})?)""")
    private val distRegex = Regex("""(?i)(\d+(?:[.,]\d+)?)\s*(km)\b""")
    /**
     * Only the minute count is captured, so "1 h 20 min" yields 20.
     */
    private val timeRegex = Regex("""(?i)(\d+)\s*min(?:utos?)?\b""")

    override fun detectPlatformScore(doc: OcrDocument): Double {
        val allText = doc.activeLinesSorted().joinToString("\n") { it.text }
        val hasMoney = currencyRegex.containsMatchIn(allText)
        val hasDist = distRegex.containsMatchIn(allText)
        return if (hasMoney && hasDist) 0.25 else 0.0
    }

    override fun identifyScreenModel(doc: OcrDocument) = "GENERIC_FALLBACK"

    override fun read(doc: OcrDocument): OfferReadResult? {
        val lines = doc.activeLinesSorted()
        if (lines.isEmpty()) return null

        val filteredLines = lines
            .filter { ln ->
                val fold = BrazilianNumberNormalizer.foldAsciiLower(ln.text)
                // Drops per-km rates, lines with incluido or incluida (accent-folded, so
                // "incluído" also matches) and lines starting with "+", so extra fees are not
                // taken as the fare.
                !fold.contains("/km") &&
                    !fold.contains("incluido") &&
                    !fold.contains("incluida") &&
                    !ln.text.trim().startsWith("+")
            }

        // Entre as linhas com R$, usa a de maior altura como preço
        val priceLines = filteredLines.filter { currencyRegex.containsMatchIn(it.text) }
        // The tallest box is taken as the main fare; with no R$ line this is null and so is price.
        val priceLine = priceLines.maxByOrNull { it.boundingBox.height }

        // parseCurrencyBrl reruns its own R$ regex on the line, so the first R$ amount there is
        // parsed, e.g. "R$ 18,90" gives 18.9.
        val price = priceLine?.let { BrazilianNumberNormalizer.parseCurrencyBrl(it.text) }

        // Tenta extrair distâncias
        val distances = lines.mapNotNull { ln ->
            distRegex.find(ln.text)?.let { match ->
                BrazilianNumberNormalizer.parseDistanceKm(
                    match.groupValues[1],
                    match.groupValues[2]
                )
            }
        }

        // Tempos, ignorando linhas com "do destino"
        val times = lines.filterNot { BrazilianNumberNormalizer.foldAsciiLower(it.text).contains("do destino") }
            .mapNotNull { ln ->
                timeRegex.find(ln.text)?.groupValues?.get(1)?.toIntOrNull()
            }

        if (price == null && distances.isEmpty()) return null

        // Values go in reading order: distances [1.2, 8.5] give pickup 1.2 km and trip 8.5 km, a
        // single value goes to trip only, and any third value is ignored.
        val offer = RideOffer(
            platform = platformId,
            offerValue = price,
            pickupDistanceKm = if (distances.size >= 2) distances[0] else null,
            tripDistanceKm = if (distances.size >= 2) distances[1] else distances.firstOrNull(),
            pickupTimeMinutes = if (times.size >= 2) times[0] else null,
            tripTimeMinutes = if (times.size >= 2) times[1] else times.firstOrNull(),
            origin = null,
            destination = null,
            currency = "BRL",
            confidence = 0.0,
            captureMethod = doc.captureMethod,
            status = "low_confidence"
        )

        val metadata = OfferExtractionMetadata(
            screenModelId = "GENERIC_FALLBACK",
            validationWarnings = listOf("Plataforma não reconhecida com modelo específico — confira os valores manualmente."),
            matchedRuleVersion = "generic-1.0.0"
        )

        return OfferValidator.validate(offer, metadata, 0.5)
    }
}
