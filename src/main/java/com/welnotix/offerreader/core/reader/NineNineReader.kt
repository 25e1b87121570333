/*
 * Reads ride offers from OCR text of the 99 driver apps. A keyword-and-pattern score first decides
 * whether a screen belongs to this platform. Then read finds the fare line, cuts a rectangular
 * card around it, classifies the screen model and pulls fare, category, route segments and
 * addresses from the card lines. The steps must run in order: the fare line comes before card
 * isolation, and both come before classification and extraction, all on doc.activeLinesSorted().
 * The optional DynamicRuleEngine is asked before built-in reading, when no fare line exists, and
 * after validation when manual review is required.
 */
package com.welnotix.offerreader.core.reader

import com.welnotix.offerreader.core.dynamic.DynamicRuleEngine
import com.welnotix.offerreader.core.model.OcrDocument
import com.welnotix.offerreader.core.model.OcrLine
import com.welnotix.offerreader.core.model.OfferExtractionMetadata
import com.welnotix.offerreader.core.model.OfferReadResult
import com.welnotix.offerreader.core.model.RideOffer
import com.welnotix.offerreader.core.normalizer.BrazilianNumberNormalizer
import com.welnotix.offerreader.core.validation.OfferValidator
import kotlin.math.abs

/**
 * NineNineReader — Leitor dedicado para os apps de motorista 99 / 99Pop.
 *
 * Localiza a linha de tarifa principal, isola as linhas do card ao redor dela,
 * classifica o modelo de tela (Negocia, Prioritário, Solicitações ou padrão) e
 * extrai tarifa, categoria, trechos de rota e endereços. O motor dinâmico, quando
 * presente, é consultado antes da leitura embutida e novamente quando a validação
 * exige revisão manual.
 */
class NineNineReader(
    private val dynamicRuleEngine: DynamicRuleEngine? = null
) : OfferReader {

    /**
     * The same id is written into every offer and passed as the key to the dynamic engine.
     */
    override val platformId   = "99"
    override val supportedPackages = SUPPORTED_PACKAGES

    // ── Detecção de Plataforma ────────────────────────────────────────────────

    override fun detectPlatformScore(doc: OcrDocument): Double {
        // Evitar colisão com o leitor da Uber pelo pacote de origem
        if (doc.sourcePackage == "com.ubercab.driver") return 0.0
        // An empty screen scores 0 before any keyword check.
        val lines = doc.activeLinesSorted()
        if (lines.isEmpty()) return 0.0
        var score = 0.0

        // PACOTE DE ORIGEM EXATO: +0.6
        if (doc.sourcePackage != null && doc.sourcePackage in supportedPackages) {
            // An exact package match alone gives 0.6, which already passes read's 0.4 threshold
            // with no text evidence.
            score += 0.6
        }

        // Keywords below are lowercase and accent-free because they are compared against
        // foldAsciiLower output.
        val allText = lines.joinToString("\n") { BrazilianNumberNormalizer.foldAsciiLower(it.text) }

        // Only when the package is unknown do another platform's phrases veto the score entirely;
        // with a known package they are ignored.
        if (doc.sourcePackage == null) {
            if ("uber pro" in allText || "uberx" in allText ||
                "radar de viagens" in allText || allText.contains("est. de r")) {
                return 0.0
            }
        }

        if ("nao afeta a ta" in allText) {
            score += 0.4
        }
        if ("perfil essencial" in allText || "perfil premium" in allText ||
            "perfil ouro" in allText || "perfil diamante" in allText || "perfil prata" in allText) {
            score += 0.35
        }
        // The word negocia counts only together with a payment, accept or ride-count phrase, so on
        // its own it adds nothing.
        if ("negocia" in allText && ("pgto" in allText || "aceitar por" in allText || "corridas" in allText)) {
            score += 0.4
        }
        // The list-screen title needs either a choice phrase or a line that is exactly 'escolher';
        // both branches add the same 0.45.
        if ("solicitacoes" in allText) {
            if ("escolha uma" in allText || "km ate o embarque" in allText) {
                score += 0.45
            } else if (lines.any { ESCOLHER_CTA_REGEX.containsMatchIn(it.text) }) {
                score += 0.45
            }
        }
        if ("tarifa base dinamica" in allText || "dirigir entre areas" in allText) {
            score += 0.35
        }
        if (ACCEPT_FOR_PRICE_REGEX.containsMatchIn(allText)) {
            score += 0.35
        }
        if (RATING_CORRIDAS_REGEX.containsMatchIn(allText)) {
            score += 0.30
        }
        if (lines.any { ROUTE_SEGMENT_INLINE_PAREN_REGEX.containsMatchIn(it.text) }) {
            score += 0.30
        }
        if ("pop nova" in allText || "99pop" in allText || "prioritario" in allText) {
            score += 0.20
        }
        // Example without a package: 'solicitacoes' with 'escolha uma' (0.45) plus two standard
        // segment lines (0.15) gives 0.60.
        val hasMultipleSegments = lines.count { ROUTE_SEGMENT_STANDARD_REGEX.containsMatchIn(it.text) } >= 2
        if (hasMultipleSegments) score += 0.15

        // Weights can sum past 1.0 (package 0.6 plus 'nao afeta a ta' 0.4 plus a Negocia hint
        // already reaches 1.4), so the score is capped.
        return score.coerceAtMost(1.0)
    }

    // ── Identificação de Modelo ───────────────────────────────────────────────

    override fun identifyScreenModel(doc: OcrDocument): String? {
        // Runs the same locate, isolate and classify chain as read but without the platform score
        // gate; null means no fare line was found.
        val lines = doc.activeLinesSorted()
        if (lines.isEmpty()) return null
        val fareLine  = locatePrimaryFareLine(doc, lines) ?: return null
        val cardLines = isolateCardLines(doc, lines, fareLine)
        return classifyModel(lines, cardLines)
    }

    // ── Leitura Principal ─────────────────────────────────────────────────────

    override fun read(doc: OcrDocument): OfferReadResult? {
        val score = detectPlatformScore(doc)
        // Below 0.4 the screen is not treated as this platform, and neither the dynamic engine nor
        // built-in reading runs.
        if (score < 0.4) return null

        // O motor dinâmico tem prioridade quando produz um resultado validado
        dynamicRuleEngine?.let { engine ->
            val dynResult = engine.tryRead(doc, platformId)
            // Only a 'validated' dynamic result short-circuits. Any other result is discarded and
            // built-in reading proceeds, so the engine may be called again further down.
            if (dynResult != null && dynResult.offer.status == "validated") {
                return dynResult
            }
        }

        val lines = doc.activeLinesSorted()
        if (lines.isEmpty()) return null

        // Without a fare line the engine's answer is returned as is, whatever its status, and null
        // is returned when no engine is set.
        val fareLine = locatePrimaryFareLine(doc, lines) ?: run {
            return dynamicRuleEngine?.tryRead(doc, platformId)
        }

        val cardLines = isolateCardLines(doc, lines, fareLine)
        val modelo    = classifyModel(lines, cardLines)

        // A fare line chosen by the 'aceitar por' fallback may give no inline value here; then the
        // first card line whose accept button parses supplies the price.
        var price = extractFareValueFromLine(fareLine.text)
        if (price == null) {
            for (ln in cardLines) {
                val m = ACCEPT_FOR_PRICE_REGEX.find(ln.text)
                if (m != null) {
                    price = BrazilianNumberNormalizer.parseFlexibleDecimal(m.groupValues[1])
                    if (price != null) break
                }
            }
        }
        // categoryForModel always yields a non-blank name, so categoria is never blank after this
        // line.
        val categoria = detectCategory(cardLines) ?: categoryForModel(modelo)

        val promoTag = when (modelo) {
            MODEL_NEGOCIA  -> "99 Negocia"
            MODEL_PRIORITY -> "99 Prioritário"
            MODEL_SOLICITACOES -> "Solicitações 99"
            else           -> "99 Oferta"
        }

        val estPerKm  = extractEstPerKm(cardLines)
        val bonus     = extractIncludedBonus(cardLines)
        val (rating, corridas) = extractRatingAndCount(cardLines)
        val isPremium = cardLines.any { line ->
            val t = BrazilianNumberNormalizer.foldAsciiLower(line.text)
            "perfil premium" in t || "perfil essencial" in t || "verificado" in t
        }
        val segmentExtract = extractRouteSegmentsAndAddresses(cardLines, fareLine)
        val hasMultipleStops = detectMultipleStops(cardLines, segmentExtract.totalSegmentsDetected)

        // Worked example: a price (0.80), a category (+0.04), and pickup and trip each with time
        // and distance (+0.06 each) give 0.96. A Negocia card with no per-km value adds 0.03, for
        // 0.99.
        var confidence = if (price != null) 0.70 + 0.10 else 0.70
        if (categoria.isNotBlank()) confidence += 0.04
        if (segmentExtract.pickupTimeMinutes != null && segmentExtract.pickupDistanceKm != null) confidence += 0.06
        if (segmentExtract.tripTimeMinutes != null && segmentExtract.tripDistanceKm != null) confidence += 0.06
        if (estPerKm == null && modelo == MODEL_NEGOCIA) confidence += 0.03

        // The offer is built with confidence 0.0 and status 'incomplete'. The computed confidence
        // goes to OfferValidator separately, and the validator's offer is the one compared against
        // the dynamic fallback.
        val rawOffer = RideOffer(
            platform                = platformId,
            offerValue              = price,
            pickupDistanceKm        = segmentExtract.pickupDistanceKm,
            tripDistanceKm          = segmentExtract.tripDistanceKm,
            pickupTimeMinutes       = segmentExtract.pickupTimeMinutes,
            tripTimeMinutes         = segmentExtract.tripTimeMinutes,
            origin                  = segmentExtract.origin,
            destination             = segmentExtract.destination,
            currency                = "BRL",
            confidence              = 0.0,
            captureMethod           = doc.captureMethod,
            status                  = "incomplete"
        )

        val meta = OfferExtractionMetadata(
            screenModelId           = modelo,
            category                = categoria,
            offerType               = promoTag,
            estimatedPerKmFromApp   = estPerKm,
            includedBonusBrl        = bonus,
            passengerRating         = rating,
            passengerRatingsCount   = corridas,
            isVerifiedPassenger     = isPremium,
            hasMultipleStops        = hasMultipleStops,
            validationWarnings      = segmentExtract.warnings,
            matchedRuleVersion      = "99-builtin-1.0.0"
        )

        val result = OfferValidator.validate(rawOffer, meta, confidence)

        // Se a validação exigir revisão manual, o motor dinâmico pode fornecer um resultado melhor
        if (result.metadata.requiresManualReview && dynamicRuleEngine != null) {
            // The fallback replaces the built-in result only when it is validated and strictly
            // more confident; a tie keeps the built-in result.
            val dynFallback = dynamicRuleEngine.tryRead(doc, platformId)
            if (dynFallback != null && dynFallback.offer.status == "validated" && dynFallback.offer.confidence > result.offer.confidence) {
                return dynFallback
            }
        }
        return result
    }

    // ── Localização do Bloco Âncora da Oferta ───────────────────────────────

    private fun locatePrimaryFareLine(doc: OcrDocument, lines: List<OcrLine>): OcrLine? {
        // This is the top of the first route-segment line in list order. Candidates lower than it
        // are rejected, so prices under the route are never taken as the fare.
        val routeTopY = lines.firstOrNull { ln ->
            ROUTE_SEGMENT_STANDARD_REGEX.containsMatchIn(ln.text) ||
            ROUTE_SEGMENT_INLINE_PAREN_REGEX.containsMatchIn(ln.text)
        }?.boundingBox?.top

        // When these choice labels are present, the topmost candidate wins instead of the tallest
        // one.
        val hasChoiceLabels = lines.any { ln ->
            val t = BrazilianNumberNormalizer.foldAsciiLower(ln.text)
            "escolha uma" in t || "km ate o embarque" in t || ESCOLHER_CTA_REGEX.containsMatchIn(ln.text)
        }

        val candidates = lines.filter { ln ->
            val normalized = ln.text.trim()
            val foldedText = BrazilianNumberNormalizer.foldAsciiLower(normalized)

            // Lines with bonus, base-fare or accept-button wording, bonus amounts and '+'-prefixed
            // amounts are never fare candidates.
            if (NON_FARE_LINE_TOKENS.any { foldedText.contains(it) }) return@filter false
            if (BONUS_LINE_REGEX.containsMatchIn(normalized)) return@filter false
            if (normalized.startsWith("+")) return@filter false

            // Per-unit prices such as 'R$ 1,85/km' are removed first so that a remaining R$ amount
            // is read. The 2.0..2500.0 range drops stray tiny or huge numbers.
            val cleanText = PER_UNIT_STRIP_REGEX.replace(normalized, " ").trim()
            val value = extractFareValueFromLine(cleanText)

            if (value != null && value in 2.0..2500.0) {
                if (routeTopY != null && ln.boundingBox.top > routeTopY) return@filter false
                return@filter true
            }
            false
        }

        if (candidates.isNotEmpty()) {
            if (hasChoiceLabels) {
                return candidates.minByOrNull { it.boundingBox.top }
            }
            // Otherwise the tallest text wins. When heights are equal, thenByDescending on -top
            // ranks the line with the larger top (the lower one) as the maximum.
            return candidates.maxWithOrNull(
                compareBy<OcrLine> { it.boundingBox.height }
                    .thenByDescending { -it.boundingBox.top }
            )
        }

        // With no candidate, the first line holding an 'aceitar por R$' button becomes the anchor,
        // and read then takes its price from that button.
        return lines.firstOrNull { ln ->
            ACCEPT_FOR_PRICE_REGEX.containsMatchIn(ln.text)
        }
    }

    /**
     * Removes per-unit prices, then takes the first R$ amount not preceded by '+'. For example,
     * 'R$ 2,10/km R$ 18,90' hands '18,90' to parseFlexibleDecimal.
     */
    private fun extractFareValueFromLine(raw: String): Double? {
        val clean = PER_UNIT_STRIP_REGEX.replace(raw, " ")
        val m = INLINE_FARE_REGEX.find(clean) ?: return null
        return BrazilianNumberNormalizer.parseFlexibleDecimal(m.groupValues[1])
    }

    private fun isolateCardLines(
        doc: OcrDocument,
        lines: List<OcrLine>,
        fareLine: OcrLine
    ): List<OcrLine> {
        val lineH = doc.medianLineHeight(lines)
        val fareH = fareLine.boundingBox.height
        // The height unit is the larger of the fare height and 1.8 median line heights, so a small
        // fare font still yields a usable card size.
        val heightUnit = maxOf(fareH, lineH * 1.8f)
        val fareT = fareLine.boundingBox.top

        // Worked example: median 20 and fare height 30 give heightUnit = max(30, 36) = 36. The card
        // then starts 108 above the fare top, and its left edge sits 64.8 left of the fare,
        // clamped at 0.
        val absoluteTopY = fareT - heightUnit * 3.0f

        val cardLeftMargin = (fareLine.boundingBox.left - heightUnit * 1.8f).coerceAtLeast(0f)

        // The earliest line in list order that is below the fare, inside the left margin and
        // holding an accept button or 'escolher' closes the card.
        val closingButtonLine = lines.filter { ln ->
            ln.boundingBox.top > fareLine.boundingBox.bottom &&
            ln.boundingBox.left >= cardLeftMargin
        }.firstOrNull { ln ->
            ACCEPT_FOR_PRICE_REGEX.containsMatchIn(ln.text) ||
            ESCOLHER_CTA_REGEX.containsMatchIn(ln.text)
        }

        val absoluteBottomY = if (closingButtonLine != null) {
            // The bottom extends 0.8 median line heights past that button, so the button line
            // itself passes the bottom <= limit check.
            closingButtonLine.boundingBox.bottom + (lineH * 0.8f)
        } else {
            // With no button, the limit is the smaller of 12.5 units below the fare and the larger
            // image side raised to at least 11 units below. For example, heightUnit 36 and fare
            // bottom 500 give min(max(imgH, 896), 950).
            val imgH = maxOf(doc.imageWidth, doc.imageHeight)
            val bottomCapByImage = imgH.toFloat().coerceAtLeast(fareLine.boundingBox.bottom + 11f * heightUnit)
            val bottomCapGeometric = fareLine.boundingBox.bottom + 12.5f * heightUnit
            minOf(bottomCapByImage, bottomCapGeometric)
        }

        // The width is 96% of the image, or 16 units if that is larger, measured from the card's
        // left edge and clipped to the image width. A non-positive image width leaves the right
        // side unbounded.
        val centralWidth = if (doc.imageWidth > 0) {
            maxOf(doc.imageWidth * 0.96f, heightUnit * 16f)
        } else {
            Float.MAX_VALUE
        }
        val absoluteRightX = if (doc.imageWidth > 0) {
            minOf(doc.imageWidth.toFloat(), cardLeftMargin + centralWidth)
        } else {
            Float.MAX_VALUE
        }

        return lines.filter { ln ->
            val b = ln.boundingBox
            // A line is kept only if it lies fully inside the vertical band, starts at or right of
            // the left edge, has its center inside the right limit, and is neither an artifact
            // token nor an overlay line.
            val verticalClipOk = b.top >= absoluteTopY && b.bottom <= absoluteBottomY
            val horizontalClipOk = b.left >= cardLeftMargin && b.centerX <= absoluteRightX
            verticalClipOk && horizontalClipOk &&
            !BrazilianNumberNormalizer.isSingleArtifactToken(ln.text) &&
            !EXTERNAL_OVERLAY_PATTERNS.any { p -> p.containsMatchIn(ln.text) }
        }
    }

    // ── Classificação por Experiência ────────────────────────────────────────

    private fun classifyModel(allLines: List<OcrLine>, cardLines: List<OcrLine>): String {
        // Negocia and Prioritário are judged only on the card text, while list-screen titles are
        // searched on the whole screen.
        val cardText = cardLines.joinToString("\n") { BrazilianNumberNormalizer.foldAsciiLower(it.text) }
        val allText  = allLines.joinToString("\n") { BrazilianNumberNormalizer.foldAsciiLower(it.text) }

        // Negocia tem precedência sobre os demais modelos
        if ("negocia" in cardText || ACCEPT_FOR_PRICE_REGEX.containsMatchIn(cardText)) {
            return MODEL_NEGOCIA
        }

        // List-screen words anywhere on screen win over Prioritário, so a priority badge on a list
        // screen still yields the list model.
        if ("solicitacoes" in allText || "escolha uma" in allText) {
            return MODEL_SOLICITACOES
        }

        // An 'escolher' button or a fully parenthesised segment in the card also marks the list
        // model, even without its title.
        if (cardLines.any { ln ->
            ESCOLHER_CTA_REGEX.containsMatchIn(ln.text) ||
            ROUTE_SEGMENT_INLINE_PAREN_REGEX.containsMatchIn(ln.text)
        }) {
            return MODEL_SOLICITACOES
        }

        if ("prioritario" in cardText) return MODEL_PRIORITY

        return MODEL_STANDARD
    }

    // ── Extração de Informações do Card ──────────────────────────────────────

    private fun detectCategory(cardLines: List<OcrLine>): String? {
        // Returns the first hit, scanning lines top-down and patterns in CATEGORY_PATTERNS order,
        // so 'pop nova' wins over the bare 'pop' rule. Both raw and folded text are tried.
        for (ln in cardLines) {
            val t = BrazilianNumberNormalizer.foldAsciiLower(ln.text)
            for ((pattern, category) in CATEGORY_PATTERNS) {
                if (pattern.containsMatchIn(ln.text) || pattern.containsMatchIn(t)) {
                    return category
                }
            }
        }
        return null
    }

    /**
     * This is the fallback when no card line names a category; the list and standard models both
     * map to 99Pop.
     */
    private fun categoryForModel(modelo: String): String = when (modelo) {
        MODEL_NEGOCIA -> "99 Negocia"
        MODEL_PRIORITY -> "Prioritário"
        else           -> "99Pop"
    }

    /**
     * The first per-km value within 0.20..50.0 wins; an out-of-range match is skipped and scanning
     * continues with the next line.
     */
    private fun extractEstPerKm(cardLines: List<OcrLine>): Double? {
        for (ln in cardLines) {
            val m = PER_KM_TOKEN_REGEX.find(ln.text)
            if (m != null) {
                val value = BrazilianNumberNormalizer.parseFlexibleDecimal(m.groupValues[1])
                if (value != null && value in 0.20..50.0) return value
            }
        }
        return null
    }

    /**
     * Same scheme as the per-km value, keeping the first bonus amount within 0.05..200.0.
     */
    private fun extractIncludedBonus(cardLines: List<OcrLine>): Double? {
        for (ln in cardLines) {
            val m = BONUS_LINE_REGEX.find(ln.text)
            if (m != null) {
                val value = BrazilianNumberNormalizer.parseFlexibleDecimal(m.groupValues[1])
                if (value != null && value in 0.05..200.0) return value
            }
        }
        return null
    }

    /**
     * Only a rating in 1.0..5.0 is accepted, and the count becomes null if its digits overflow
     * Int. For example, '4,95 · 1200 corridas' gives rating from '4,95' and count 1200.
     */
    private fun extractRatingAndCount(cardLines: List<OcrLine>): Pair<Double?, Int?> {
        for (ln in cardLines) {
            val m = RATING_CORRIDAS_REGEX.find(ln.text)
            if (m != null) {
                val rating = BrazilianNumberNormalizer.parseFlexibleDecimal(m.groupValues[1])
                val count = m.groupValues[2].toIntOrNull()
                if (rating != null && rating in 1.0..5.0) return Pair(rating, count)
            }
        }
        return Pair(null, null)
    }

    private fun detectMultipleStops(cardLines: List<OcrLine>, totalSegmentsDetected: Int): Boolean {
        // Three or more route segments count as multiple stops, whatever the text says.
        if (totalSegmentsDetected >= 3) return true
        if (cardLines.isEmpty()) return false

        for (ln in cardLines) {
            val raw  = ln.text.trim()
            val t    = BrazilianNumberNormalizer.foldAsciiLower(raw)
            // Lines saying there is no stop are skipped even if a stop pattern would also match
            // them.
            if ("sem parada" in t) continue

            val hasStop = MULTIPLE_STOPS_PATTERNS.any {
                it.containsMatchIn(raw) || it.containsMatchIn(t)
            }
            if (hasStop) return true
        }
        return false
    }

    // ── Extração Estruturada de Rota ──────────────────────────────────────────

    private data class RouteSegmentMatch(
        val lineIndex: Int,
        val durationMinutes: Int?,
        val distanceKm: Double?,
        val inlineAddressSuffix: String?,
        val isInlineParenFormat: Boolean
    )

    /**
     * The pickup fields describe the first segment and the trip fields the later ones;
     * totalSegmentsDetected feeds detectMultipleStops.
     */
    private data class RouteExtraction(
        val pickupTimeMinutes: Int?,
        val pickupDistanceKm: Double?,
        val tripTimeMinutes: Int?,
        val tripDistanceKm: Double?,
        val origin: String?,
        val destination: String?,
        val totalSegmentsDetected: Int,
        val warnings: List<String>
    )

    private fun extractRouteSegmentsAndAddresses(
        cardLines: List<OcrLine>,
        fareLine: OcrLine
    ): RouteExtraction {
        val warnings = mutableListOf<String>()
        val fareBottomBound = fareLine.boundingBox.bottom

        /**
         * Only lines starting at most 4 units above the fare bottom are searched. Every lineIndex
         * below refers to this filtered list, not to cardLines.
         */
        val nearbyLines = cardLines.filter { ln -> ln.boundingBox.top >= fareBottomBound - 4f }

        val segments = mutableListOf<RouteSegmentMatch>()

        nearbyLines.forEachIndexed { idx, ln ->
            val raw = ln.text.trim()

            // Each line yields at most one segment, and the 'N min (X km)' form is tried before
            // the fully parenthesised form.
            val m1 = ROUTE_SEGMENT_STANDARD_REGEX.find(raw)
            if (m1 != null) {
                val dMin = BrazilianNumberNormalizer.parseDurationMinutes(m1.groupValues[1], m1.groupValues[2])
                val dKm  = BrazilianNumberNormalizer.parseDistanceKm(m1.groupValues[3], m1.groupValues[4])
                // Text after the match is kept as an inline address when it is long enough and not
                // a recognised non-address line; the parenthesised form needs only 3 characters
                // instead of 4.
                val afterIdx = (m1.range.last + 1).coerceAtMost(raw.length)
                val suffix = raw.substring(afterIdx).trim()

                val hasCardAnchorAfter = suffix.length >= 4 && !isNonAddressCardLine(suffix)
                segments.add(RouteSegmentMatch(
                    lineIndex = idx,
                    durationMinutes = dMin,
                    distanceKm = dKm,
                    inlineAddressSuffix = if (hasCardAnchorAfter) suffix else null,
                    isInlineParenFormat = false
                ))
                return@forEachIndexed
            }

            val m2 = ROUTE_SEGMENT_INLINE_PAREN_REGEX.find(raw)
            if (m2 != null) {
                val dMin = BrazilianNumberNormalizer.parseDurationMinutes(m2.groupValues[1], m2.groupValues[2])
                val dKm  = BrazilianNumberNormalizer.parseDistanceKm(m2.groupValues[3], m2.groupValues[4])
                val afterIdx = (m2.range.last + 1).coerceAtMost(raw.length)
                val suffix = raw.substring(afterIdx).trim()

                val hasCardAnchorAfter = suffix.length >= 3 && !isNonAddressCardLine(suffix)
                segments.add(RouteSegmentMatch(
                    lineIndex = idx,
                    durationMinutes = dMin,
                    distanceKm = dKm,
                    inlineAddressSuffix = if (hasCardAnchorAfter) suffix else null,
                    isInlineParenFormat = true
                ))
                return@forEachIndexed
            }
        }

        if (segments.size >= 2) {
            val seg1 = segments[0]
            val seg2 = segments[1]
            val lastSeg = segments.last()

            // The first segment is the pickup leg. With exactly two segments the second is the
            // trip; with more, the later durations and distances are summed, skipping nulls and
            // falling back to the second segment when all are null.
            val finalTripTime = if (segments.size == 2) {
                seg2.durationMinutes
            } else {
                val combinedTrip = segments.drop(1).mapNotNull { it.durationMinutes }
                if (combinedTrip.isNotEmpty()) combinedTrip.sum()
                else seg2.durationMinutes
            }

            val finalTripDist = if (segments.size == 2) {
                seg2.distanceKm
            } else {
                val combinedList = segments.drop(1).mapNotNull { it.distanceKm }
                if (combinedList.isNotEmpty()) {
                    // Example: later distances 2.333 and 1.0 sum to 3.333, and times 100 gives
                    // 333.3. toInt truncates that to 333, giving 3.33.
                    val combinedSum = combinedList.sum()
                    // Trunca para duas casas decimais; the small epsilon keeps a sum such as 3.3,
                    // stored as 3.29999…, at 3.30.
                    (combinedSum * 100 + 1e-9).toInt() / 100.0
                } else {
                    seg2.distanceKm
                }
            }

            // Origin lines are searched only between the first and second segment lines, and
            // destination lines only after the last one, so text between middle segments is never
            // used as an address.
            val originRawLines = extractAddressForSegment(
                segment = seg1,
                anchorLine = nearbyLines[seg1.lineIndex],
                candidateLines = nearbyLines.subList(seg1.lineIndex + 1, seg2.lineIndex),
                maxLines = 3
            )
            val destRawLines = extractAddressForSegment(
                segment = lastSeg,
                anchorLine = nearbyLines[lastSeg.lineIndex],
                candidateLines = nearbyLines.subList(lastSeg.lineIndex + 1, nearbyLines.size),
                maxLines = 3
            )

            return RouteExtraction(
                pickupTimeMinutes = seg1.durationMinutes,
                pickupDistanceKm = seg1.distanceKm,
                tripTimeMinutes = finalTripTime,
                tripDistanceKm = finalTripDist,
                origin = BrazilianNumberNormalizer.joinAddressLines(originRawLines),
                destination = BrazilianNumberNormalizer.joinAddressLines(destRawLines),
                totalSegmentsDetected = segments.size,
                warnings = warnings
            )
        }

        if (segments.size == 1) {
            val seg = segments[0]
            // A lone segment is treated as the pickup leg, with up to two following lines as
            // origin and no destination.
            warnings.add("Apenas um trecho de rota (embarque ou viagem) foi reconhecido na tela da 99.")

            val originRawLines = extractAddressForSegment(
                segment = seg,
                anchorLine = nearbyLines[seg.lineIndex],
                candidateLines = nearbyLines.subList(seg.lineIndex + 1, nearbyLines.size),
                maxLines = 2
            )
            return RouteExtraction(
                pickupTimeMinutes = seg.durationMinutes,
                pickupDistanceKm = seg.distanceKm,
                tripTimeMinutes = null,
                tripDistanceKm = null,
                origin = BrazilianNumberNormalizer.joinAddressLines(originRawLines),
                destination = null,
                totalSegmentsDetected = 1,
                warnings = warnings
            )
        }

        /**
         * With no segment every route field is null, and only this warning is returned.
         */
        warnings.add("Nenhum trecho de tempo/distância foi reconhecido no card da 99.")
        return RouteExtraction(
            pickupTimeMinutes = null,
            pickupDistanceKm = null,
            tripTimeMinutes = null,
            tripDistanceKm = null,
            origin = null,
            destination = null,
            totalSegmentsDetected = 0,
            warnings = warnings
        )
    }

    private fun extractAddressForSegment(
        segment: RouteSegmentMatch,
        anchorLine: OcrLine,
        candidateLines: List<OcrLine>,
        maxLines: Int
    ): List<String> {
        // The anchor height, floored at 12, scales every tolerance. For example, 20 gives a
        // same-row band of 15, left alignment within 90 and a maximum vertical gap of 38.
        val baseH = anchorLine.boundingBox.height.coerceAtLeast(12f)
        val anchorLeftEdge = anchorLine.boundingBox.left

        val collected = mutableListOf<String>()
        var prevEnd = anchorLine.boundingBox.bottom

        // An inline suffix from the anchor line becomes the first address line and counts toward
        // maxLines.
        val suffix = segment.inlineAddressSuffix
        if (suffix != null) {
            collected.add(suffix)
        }

        for (ln in candidateLines) {
            // A footer or accept line ends the address, while other non-address lines are skipped
            // without ending it.
            if (FOOTER_STOP_PATTERNS.any { it.containsMatchIn(ln.text) }) break
            if (isNonAddressCardLine(ln.text)) continue

            // Text on the anchor's row at or right of its left edge joins without a gap check, and
            // it still moves prevEnd.
            val isSameVisualLine = abs(ln.boundingBox.centerY - anchorLine.boundingBox.centerY) <= baseH * 0.75f
            if (isSameVisualLine && ln.boundingBox.left >= anchorLine.boundingBox.left) {
                collected.add(ln.text)
                prevEnd = maxOf(prevEnd, ln.boundingBox.bottom)
                if (collected.size >= maxLines) break
                continue
            }

            // Other lines must start near the anchor's left edge; misaligned ones are skipped, not
            // terminal.
            val leftAligned = abs(ln.boundingBox.left - anchorLeftEdge) <= 4.5f * baseH
            if (!leftAligned) continue

            // A vertical gap of more than 1.9 base heights below the last collected bottom ends
            // the address block.
            val gap = ln.boundingBox.top - prevEnd
            if (gap > baseH * 1.9f) break

            collected.add(ln.text)
            prevEnd = maxOf(prevEnd, ln.boundingBox.bottom)
            if (collected.size >= maxLines) break
        }

        return collected
    }

    /**
     * This filter is shared by suffixes and candidate lines: prices, per-km values, bonuses,
     * ratings, stop badges, buttons, profile labels and list-screen titles are never address text.
     */
    private fun isNonAddressCardLine(text: String): Boolean {
        val t = BrazilianNumberNormalizer.foldAsciiLower(text)
        if (BrazilianNumberNormalizer.isSingleArtifactToken(text)) return true
        if (PER_KM_TOKEN_REGEX.containsMatchIn(text)) return true
        if (BONUS_LINE_REGEX.containsMatchIn(text)) return true
        if (RATING_CORRIDAS_REGEX.containsMatchIn(text)) return true
        if (ACCEPT_FOR_PRICE_REGEX.containsMatchIn(text)) return true
        if (ESCOLHER_CTA_REGEX.containsMatchIn(text)) return true
        if (MULTIPLE_STOPS_PATTERNS.any { it.containsMatchIn(text) || it.containsMatchIn(t) }) return true
        if (NON_FARE_LINE_TOKENS.any { t.contains(it) }) return true
        if ("nao afeta a ta" in t) return true
        if ("perfil essencial" in t || "perfil premium" in t) return true
        if ("pgto. no app" in t || "pgto no app" in t) return true
        if ("escolha uma" in t || "km ate o embarque" in t || "solicitacoes" in t) return true
        // A line consisting only of an R$ amount with two decimals is rejected as an address.
        if (Regex("(?i)^\\s*r\\$\\s*\\d+[.,]\\d{2}\\s*$").matches(text.trim())) return true
        if (FOOTER_STOP_PATTERNS.any { it.containsMatchIn(text) }) return true
        return false
    }

    // ── Padrões Regex Refinados ───────────────────────────────────────────────

    companion object {
        /**
         * These model ids are returned by identifyScreenModel and stored as screenModel, and read
         * maps each one to a promo tag and a fallback category.
         */
        const val MODEL_STANDARD      = "NINENINE_STANDARD"
        const val MODEL_NEGOCIA       = "NINENINE_NEGOCIA"
        const val MODEL_PRIORITY      = "NINENINE_PRIORITY"
        const val MODEL_SOLICITACOES  = "NINENINE_SOLICITACOES_LIST"

        /**
         * Membership in this set adds 0.6 to the platform score.
         */
        val SUPPORTED_PACKAGES = setOf(
            "com.app99.driver",
            "com.taxis99.driver",
            "com.didiglobal.driver",
            "com.xiaojukeji.didi.global.driver"
        )

        /**
         * Order matters because detectCategory returns the first match, so specific names come
         * before generic words such as 'plus', 'pop' and 'moto'.
         */
        private val CATEGORY_PATTERNS = listOf(
            Regex("(?i)\\bnegocia\\b")                             to "99 Negocia",
            Regex("(?i)\\bpop\\s+nova\\b")                         to "Pop Nova",
            Regex("(?i)\\bpriorit[aá]rio\\b")                       to "Prioritário",
            Regex("(?i)\\b99\\s*plus\\b|\\bplus\\b")               to "99Plus",
            Regex("(?i)\\b99\\s*pop\\b|\\bpop\\b")                 to "99Pop",
            Regex("(?i)\\b99\\s*comfort\\b|\\bcomfort\\b|\\bconfort\\b") to "99Comfort",
            Regex("(?i)\\b99\\s*entrega\\b|\\bentrega\\b")         to "99Entrega",
            Regex("(?i)\\b99\\s*moto\\b|\\bmoto\\b")               to "99Moto",
            Regex("(?i)\\bturbo\\b")                               to "99 Turbo",
            Regex("(?i)\\bt[aá]xi\\b")                             to "99 Táxi"
        )

        private val ROUTE_SEGMENT_STANDARD_REGEX = Regex(
            "(?i)(?:^|\\b)(?:(\\d+)\\s*h(?:oras?)?\\s*)?([0-9lI|]+)\\s*min(?:utos?)?\\s*\\(\\s*([0-9lI|Oo]+[.,]?[0-9lI|Oo]*)\\s*(km|m)\\s*\\)"
        )

        /**
         * Uses the same groups for the fully parenthesised form, e.g. '(8 min · 2,4 km)'.
         */
        private val ROUTE_SEGMENT_INLINE_PAREN_REGEX = Regex(
            "(?i)\\(\\s*(?:(\\d+)\\s*h(?:oras?)?\\s*)?([0-9lI|]+)\\s*min(?:utos?)?\\s*[,·•\\-]?\\s*([0-9lI|Oo]+[.,]?[0-9lI|Oo]*)\\s*(km|m)\\s*\\)"
        )

        /**
         * Captures the number in 'R$ 1,85/km', accepting s or 5 in place of $.
         */
        private val PER_KM_TOKEN_REGEX = Regex(
            "(?i)r[\$s5]\\s*([0-9lI|Oo]+[.,][0-9lI|Oo]{1,2})\\s*/\\s*km"
        )

        /**
         * Matches whole per-km, per-hour or per-minute prices so they can be removed before a fare
         * is read.
         */
        private val PER_UNIT_STRIP_REGEX = Regex(
            "(?i)r[\$s5]\\s*[0-9lI|Oo]+(?:[.,][0-9lI|Oo]{1,2})?\\s*/\\s*(?:km|h|min)\\b"
        )

        /**
         * The lookbehind rejects amounts written as '+R$', so add-on amounts are never read as the
         * fare.
         */
        private val INLINE_FARE_REGEX = Regex(
            "(?i)(?<!\\+)r\\$\\s*([0-9lI|Oo]+(?:[.,][0-9lI|Oo]{1,2})?)"
        )

        /**
         * Captures the price on an 'aceitar por R$ 25,00' button. The match also marks the Negocia
         * model and can close the card's bottom edge.
         */
        private val ACCEPT_FOR_PRICE_REGEX = Regex(
            "(?i)\\baceitar\\s+por\\s+r\\$\\s*([0-9lI|Oo]+(?:[.,][0-9lI|Oo]{1,2})?)"
        )

        /**
         * Matches only a line consisting solely of 'escolher'.
         */
        private val ESCOLHER_CTA_REGEX = Regex("(?i)^\\s*escolher\\s*$")

        /**
         * Matches a two-decimal rating followed by a ride count, e.g. '4,95 · 1200 corridas'.
         */
        private val RATING_CORRIDAS_REGEX = Regex(
            "(?i)(\\d[.,]\\d{2})\\s*[·•\\-\\|,\\s]*\\+?\\s*(\\d+)\\s*corridas?"
        )

        /**
         * Matches an R$ amount followed by a bonus or base-fare phrase; such lines are excluded as
         * fare candidates and supply includedBonus.
         */
        private val BONUS_LINE_REGEX = Regex(
            "(?i)r\\$\\s*([0-9lI|Oo]+[.,][0-9lI|Oo]{1,2})\\s*(?:por\\s+dirigir|tarifa\\s+base|din[aâ]mica|b[oô]nus|adicional|extra|incl)"
        )

        /**
         * Covers stop badges in counted, plural-marker and descriptive forms, and callers test
         * both raw and folded text against them.
         */
        private val MULTIPLE_STOPS_PATTERNS = listOf(
            Regex("(?i)\\b[1-9lI|]\\s*parada\\s*\\(\\s*s\\s*\\)"),
            Regex("(?i)\\bparada\\s*\\(\\s*s\\s*\\)"),
            Regex("(?i)(?:\\+\\s*)?\\b[1-9]\\s*paradas?\\b"),
            Regex("(?i)m[uú][il]t[il]plas?\\s+paradas?"),
            Regex("(?i)v[aá]r[il]as?\\s+paradas?"),
            Regex("(?i)\\bcom\\s+(?:[1-9]\\s+)?paradas?\\b"),
            Regex("(?i)\\binclui\\s+(?:[1-9]\\s+)?paradas?\\b"),
            Regex("(?i)\\bparada\\s+(?:intermedi[aá]ria|adicional|extra|[1-9])\\b")
        )

        /**
         * Lowercase accent-free fragments compared with folded text; a line containing any of them
         * is neither a fare candidate nor an address.
         */
        private val NON_FARE_LINE_TOKENS = listOf(
            "dirigir entre areas", "tarifa base", "dinamica incl",
            "bonus", "taxa de", "incluido", "incluida", "aceitar por"
        )

        /**
         * Any line matching one of these ends address collection at once.
         */
        private val FOOTER_STOP_PATTERNS = listOf(
            Regex("(?i)\\baceitar\\s+por\\b"),
            ESCOLHER_CTA_REGEX,
            Regex("(?i)isso\\s+[eé]\\s+tudo\\s+por\\s+enquanto"),
            Regex("(?i)copiado\\s+para\\s+a\\s+[aá]rea\\s+de\\s+transfer")
        )

        /**
         * Lines matching any of these are removed from the card, e.g. 'Recusar', a bare 'R$/km'
         * label or a '3,2 km • 8 min' summary.
         */
        private val EXTERNAL_OVERLAY_PATTERNS = listOf(
            Regex("(?i)\\brecusar\\b"),
            Regex("(?i)\\br[\$s]\\s*/\\s*km\\s*\$"),
            Regex("(?i)\\br[\$s]\\s*/\\s*h\\b"),
            Regex("(?i)^\\s*nota\\s*$"),
            Regex("(?i)\\d+[.,]\\d+\\s*km\\s*[•·\\-]\\s*\\d+\\s*min")
        )
    }
}
