/*
 * Reads ride offers from the OCR text of a driver app's trip radar screen. detectPlatformScore
 * rates how likely a document belongs to this platform, and read, which requires a score of 0.35,
 * does the extraction. read finds the primary fare line, cuts a card rectangle around it, and
 * takes category, rating, bonuses and route segments from that card only. Route segments below the
 * fare give pickup and trip times and distances, with address blocks collected from nearby lines
 * until a footer line. The offer goes to OfferValidator with a completeness-based confidence, and
 * DynamicRuleEngine is consulted when no fare is found or manual review is flagged.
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
import kotlin.math.min

/**
 * Leitor dedicado a telas do **Uber Driver** (radar de viagens).
 *
 * O isolamento do card parte da **Âncora Primária** (o preço em R$, ex.: `R$35,79`):
 *
 * - acima: `anchorTop - 3.2f * unit`;
 * - abaixo: até o botão `ACEITAR`/`Tenho interesse`, ou, se ausente, `anchorBottom + 10f * unit`;
 * - esquerda: `xMin = preçoLeft - 1.1f * unit` (nunca menor que 0);
 * - direita: derivada do centro do botão de aceite; sem botão, `xMax = xMin + 12.2f * unit`.
 *
 * O veredito final é delegado ao [OfferValidator].
 */
class UberReader(private val dynamicRuleEngine: DynamicRuleEngine? = null) : OfferReader {

    override val platformId: String = "uber"
    /**
     * Only used in detectPlatformScore, where a matching source package alone adds 0.55 to the
     * score.
     */
    override val supportedPackages = setOf("com.ubercab.driver")

    companion object {
        // IDs técnicos dos modelos de tela.
        const val MODEL_RADAR_MAP = "UBER_RADAR_MAP"
        const val MODEL_RADAR_PRIORITY = "UBER_RADAR_PRIORITY"
        const val MODEL_RADAR_FULLSCREEN_DEST = "UBER_RADAR_FULLSCREEN_DEST"
        // Besides classifying the card, the delivery model adds 0.03 to the confidence in read
        // when no per-km estimate was found.
        const val MODEL_EXCLUSIVE_DELIVERY = "UBER_EXCLUSIVE_DELIVERY"
        const val MODEL_EXCLUSIVE_RIDE = "UBER_EXCLUSIVE_RIDE"

        // Order matters: detectCategory returns the label of the first pattern in this list that
        // matches. Bare words such as "black" or "comfort" match anywhere in a line.
        // detectPlatformScore adds 0.30 when any pattern matches, and isNonAddressCardLine uses
        // the same list to keep category lines out of addresses.
        private val CATEGORY_PATTERNS: List<Pair<Regex, String>> = listOf(
            Regex("(?i)\\buber\\s*x\\b") to "UberX",
            Regex("(?i)\\buber\\s*comfort\\b|\\bcomfort\\b|\\bconfort\\b") to "Comfort",
            Regex("(?i)\\buber\\s*black\\b|\\bblack\\b") to "Uber Black",
            Regex("(?i)\\buber\\s*bag\\b") to "Uber Bag",
            Regex("(?i)\\buber\\s*priority\\b|\\bpriority\\b|\\bprioridade\\b") to "Priority",
            Regex("(?i)\\benvios\\s*carro\\b") to "Envios Carro",
            Regex("(?i)\\benvios\\s*moto\\b") to "Envios Moto",
            Regex("(?i)\\buber\\s*flash\\b") to "Uber Flash"
        )

        // Matched against both the raw line and the folded, bullet-stripped line in
        // detectMultipleStops. isNonAddressCardLine reuses the list so stop badges never end up
        // inside an address. Classes like [il] and [1-9lI|] accept OCR confusions of "i" and "1".
        private val MULTIPLE_STOPS_PATTERNS: List<Regex> = listOf(
            Regex("(?i)m[uú][il]t[il]plas?\\s+paradas?"),
            Regex("(?i)v[aá]r[il]as?\\s+paradas?"),
            // "inclui [1|i|l] parada", "inclui parada", "inclui várias paradas"
            Regex("(?i)\\binclui\\s+(?:v[aá]r[il]as?\\s+|m[uú][il]t[il]plas?\\s+|mais\\s+de\\s+uma\\s+|[1-9lI|]\\s+)?paradas?\\b"),
            // "com parada", "com paradas", "com 1 parada"
            Regex("(?i)\\bcom\\s+(?:v[aá]r[il]as?\\s+|m[uú][il]t[il]plas?\\s+|[1-9lI|]\\s+)?paradas?\\b"),
            // "paradas incluídas", "paradas adicionais", "paradas extras"
            Regex("(?i)\\bparadas?\\s+(?:inclu[iíl]das?|adiciona(?:is|l)|extras?)\\b"),
            // "+1 parada", "+2 paradas", "2 paradas" isoladas
            Regex("(?i)(?:\\+\\s*)?\\b[1-9]\\s*paradas?\\b"),
            // badge de adição "+ paradas" / "+ parada"
            Regex("(?i)\\+\\s*paradas?\\b"),
            Regex("(?i)\\bparada\\s+(?:intermedi[aá]ria|adicional|extra|[1-9])\\b"),
            Regex("(?i)\\b[1-9][ªa]\\s*parada\\b"),
            Regex("(?i)\\bponto\\s+de\\s+parada\\b"),
            Regex("(?i)\\bmais\\s+de\\s+uma\\s+parada\\b"),
            Regex("(?i)\\bm[uú]ltiplos?\\s+destinos?\\b"),
            Regex("(?i)\\bmultiple\\s+stops?\\b"),
            Regex("(?i)\\b(?:extra|additional)\\s+stops?\\b"),
            Regex("(?i)(?:\\+\\s*)?\\b[1-9]\\s*stops?\\b")
        )

        // Rótulos curtos de chip/badge que indicam parada. A linha inteira normalizada é
        // comparada por igualdade (não por conteúdo).
        private val STANDALONE_STOP_CHIP_LABELS: Set<String> = setOf(
            "parada", "paradas", "com parada", "com paradas",
            "1 parada", "2 paradas", "3 paradas",
            // OCR de "1 parada" lendo o dígito como "i", "l" ou barra vertical.
            "i parada", "l parada", "| parada",
            "+1 parada", "+2 paradas",
            "varias paradas", "multiplas paradas",
            "inclui parada", "inclui paradas",
            "inclui varias paradas", "multiple stops"
        )

        // "1h 10min (19 km)" | "6min (1.6km)" | "13min (4.7km)" | "37min (23km)" | "viagem de ..."
        // — o OCR pode ler o dígito "1" como "l", "I" ou "|".
        private val ROUTE_SEGMENT_REGEX = Regex(
            "(?i)(?:^|\\b)(viagem\\s+de\\s+)?(?:(\\d+)\\s*h(?:oras?)?\\s*)?([0-9lI|]+)\\s*min(?:utos?)?\\s*\\(\\s*([0-9lI|Oo]+[.,]?[0-9lI|Oo]*)\\s*(km|m)\\s*\\)"
        )

        // Preço "limpo": linha que termina no valor em R$, sem "+" antes dele. Tolera leitura
        // de dígitos como `I`, `l`, `|`, `O` e `o`.
        internal val PRIMARY_FARE_REGEX = Regex(
            "(?i)^[^\\+]*R\\$\\s*([0-9lI|Oo]+(?:[.,][0-9lI|Oo]{1,2})?)\\s*$"
        )

        // Preço dentro de uma linha mais longa. O "(?<!\\+)" ignora o R$ de acréscimos
        // como "+R$N incluído".
        private val INLINE_FARE_REGEX = Regex(
            "(?i)(?<!\\+)R\\$\\s*([0-9lI|Oo]+(?:[.,][0-9lI|Oo]{1,2})?)"
        )

        // Per-km estimate line; the class r[$s5] tolerates the currency sign read as "s" or "5",
        // and a one- or two-digit decimal part is required, captured in group 1.
        private val EST_PER_KM_REGEX = Regex(
            "(?i)est\\.?\\s*(?:de\\s*)?r[\$s5]\\s*([0-9lI|Oo]+[.,][0-9lI|Oo]{1,2})\\s*/\\s*km"
        )
        // Included add-on amount; the leading "+" is mandatory, the same marker that makes
        // locatePrimaryFareLine and INLINE_FARE_REGEX refuse such lines as the fare.
        private val INCLUDED_BONUS_REGEX = Regex(
            "(?i)\\+\\s*r\\$\\s*([0-9lI|Oo]+[.,][0-9lI|Oo]{1,2})\\s*inclu[ií]d[oa]"
        )
        // Captures plain digits only, so a percentage whose digit is misread by OCR does not match
        // at all.
        private val UBER_PRO_REGEX = Regex("(?i)\\+\\s*(\\d+)\\s*%\\s*de\\s*ganhos\\s*uber\\s*pro")
        // Case-sensitive and strict: exactly two decimals followed by a parenthesized count, so
        // "4,92 (120)" yields groups "4,92" and "120"; extractRating then enforces the 1 to 5
        // range.
        private val RATING_REGEX = Regex("(\\d[.,]\\d{2})\\s*\\((\\d+)\\)")

        private val TENHO_INTERESSE_REGEX = Regex(
            // "tenho/lenho/lenno/ienho/tenno interesse" — o OCR frequentemente lê
            // o "t" inicial de "Tenho" como "l"/"i".
            "(?i)\\b(?:tenho|lenho|lenno|tenno|ienho)\\s+interesse\\b"
        )
        // Anchored to the whole input, so it only works on single line texts, never on the
        // newline-joined blobs, where ^ and $ would only see the blob's ends.
        private val ACEITAR_REGEX = Regex("(?i)^\\s*aceitar\\s*$")

        /** Textos de telas de viagem já encontrada (pós-aceite). */
        private val TRIP_FOUND_CONFIRMATION_PATTERNS: List<Regex> = listOf(
            Regex("(?i)\\bviagem\\s+encontrada\\b"),
            Regex("(?i)\\bcorrida\\s+encontrada\\b"),
            Regex("(?i)\\biniciar\\s+(?:a\\s+)?navega[cç][aã]o\\b"),
            Regex("(?i)\\btrip\\s+found\\b"),
            Regex("(?i)\\bmatch\\s+found\\b"),
            Regex("(?i)\\bstart\\s+navigation\\b")
        )

        // Lines that close a card's address area; extractContiguousAddressBlock stops at the first
        // one, and the single-segment branch cuts its candidate list there.
        private val FOOTER_STOP_PATTERNS: List<Regex> = listOf(
            ACEITAR_REGEX,
            TENHO_INTERESSE_REGEX,
            Regex("(?i)\\d+\\s*min(?:utos?)?\\s+do\\s+destino"),
            Regex("(?i)copiado\\s+para\\s+a\\s+[aá]rea\\s+de\\s+transfer")
        )

        // Linhas típicas de overlays de outros apps; nunca entram no card nem viram âncora.
        private val EXTERNAL_OVERLAY_PATTERNS: List<Regex> = listOf(
            Regex("(?i)\\brecusar\\b"),
            Regex("(?i)\\br[\$s]\\s*/\\s*km\\b"),
            Regex("(?i)\\br[\$s]\\s*/\\s*h\\b"),
            Regex("(?i)^\\s*nota\\s*$"),
            Regex("(?i)\\d+[.,]\\d+\\s*km\\s*[•·\\-]\\s*\\d+\\s*min")
        )
    }

    // -------------------------------------------------------------------------
    // Detecção de plataforma
    // -------------------------------------------------------------------------

    override fun detectPlatformScore(doc: OcrDocument): Double {
        val pkg = doc.sourcePackage
        // A document from a package listed by NineNineReader always scores 0.0 here, whatever its
        // text says.
        if (pkg != null && pkg in NineNineReader.SUPPORTED_PACKAGES) return 0.0
        val lines = doc.activeLinesSorted()
        if (lines.isEmpty()) return 0.0

        // Every substring check below uses this lowercase, accent-free blob, which is why those
        // literals are written without accents.
        val folded = lines.joinToString("\n") {
            BrazilianNumberNormalizer.foldAsciiLower(it.text)
        }

        // The package match alone already passes the 0.35 gate in read; without it, text must
        // supply the score, e.g. a category (0.30) plus a per-km estimate (0.20) gives 0.50.
        var score = if (pkg != null && pkg in supportedPackages) 0.55 else 0.0

        // Sem botão de aceite, um texto de viagem já encontrada indica tela pós-aceite,
        // não uma oferta.
        val hasOfferProof = lines.any { ACEITAR_REGEX.containsMatchIn(it.text) } ||
            lines.any { TENHO_INTERESSE_REGEX.containsMatchIn(it.text) }
        if (!hasOfferProof) {
            // This early return also cancels the package bonus, so a post-accept screen of the
            // right package still scores 0.0.
            if (TRIP_FOUND_CONFIRMATION_PATTERNS.any { it.containsMatchIn(folded) }) return 0.0
        }

        if (CATEGORY_PATTERNS.any { it.first.containsMatchIn(folded) }) score += 0.30
        if ("uber pro" in folded) score += 0.25
        if ("radar de viagens" in folded) score += 0.25
        if (EST_PER_KM_REGEX.containsMatchIn(folded)) score += 0.20
        if (TENHO_INTERESSE_REGEX.containsMatchIn(folded)) score += 0.20
        if ("retirada prioritaria" in folded) score += 0.20
        if ("fora do local de destino" in folded) score += 0.20
        if ("exclusivo" in folded &&
            lines.any { ACEITAR_REGEX.containsMatchIn(it.text) }) score += 0.25
        // Needs two or more separate lines with a time-and-distance segment; a single segment adds
        // nothing.
        if (lines.count { ROUTE_SEGMENT_REGEX.containsMatchIn(it.text) } >= 2) score += 0.15

        // All signals together can exceed 1.0 (0.55 + 0.30 + 0.25 + 0.25 + ...), hence the cap.
        return min(1.0, score)
    }

    /**
     * Runs the same anchor, card and classification steps as read, but without the platform-score
     * gate; null when there are no active lines or no fare anchor.
     */
    override fun identifyScreenModel(doc: OcrDocument): String? {
        val lines = doc.activeLinesSorted()
        if (lines.isEmpty()) return null
        val anchor = locatePrimaryFareLine(doc, lines) ?: return null
        val card = isolateCardLines(doc, lines, anchor)
        return classifyModel(doc, lines, card, anchor)
    }

    // -------------------------------------------------------------------------
    // Leitura principal
    // -------------------------------------------------------------------------

    override fun read(doc: OcrDocument): OfferReadResult? {
        // Below the threshold, null is returned without consulting the dynamic engine.
        if (detectPlatformScore(doc) < 0.35) return null

        val lines = doc.activeLinesSorted()
        if (lines.isEmpty()) return null

        // --- 1. Âncora Primária ----------------------------------------------
        val anchor = locatePrimaryFareLine(doc, lines)
        if (anchor == null) {
            // Sem preço âncora: delega ao motor de regras dinâmicas, se houver.
            return dynamicRuleEngine?.tryRead(doc, platformId)
        }

        // --- 2. Isola SOMENTE o card --------------------------------------------------------
        val card = isolateCardLines(doc, lines, anchor)

        // --- 3. Campos do card ------------------------------------------------
        val model = classifyModel(doc, lines, card, anchor)
        // Parsed from the anchor text itself; when parsing fails, the starting confidence below
        // drops from 0.78 to 0.68.
        val fare = extractPrimaryFareValue(anchor.text)
        val category = detectCategory(card)
        val offerType = detectOfferType(card, model)
        val estPerKm = extractEstPerKm(card)
        val includedBonus = extractIncludedBonus(card)
        val uberProPercent = extractUberProPercent(card)
        // Rating and trip count come from the same matching line, or both are null.
        val (rating, tripsCount) = extractRating(card)
        // Any card line containing "verificado" after folding sets the badge, regardless of case.
        val uberVerified = card.any { BrazilianNumberNormalizer.foldAsciiLower(it.text).contains("verificado") }

        // The anchor is passed because only card lines strictly below the fare are searched for
        // segments.
        val route = extractRouteSegmentsAndAddresses(card, anchor)
        // firstSegmentTopY is set only when two or more segments were found, so with fewer the
        // bare-word rule in detectMultipleStops is off.
        val multipleStops = detectMultipleStops(card, route.totalSegmentsDetected, route.firstSegmentTopY)

        // --- Completude e Montagem ---------------------------------------------
        var confidence = if (fare != null) 0.78 else 0.68
        if (category != null) confidence += 0.05
        // Cada trecho completo (tempo + distância) reforça a leitura.
        if (route.pickupTimeMinutes != null && route.pickupDistanceKm != null) confidence += 0.06
        if (route.tripTimeMinutes != null && route.tripDistanceKm != null) confidence += 0.06
        // Entrega exclusiva sem estimativa de R$/km recebe um pequeno acréscimo.
        if (model == MODEL_EXCLUSIVE_DELIVERY && estPerKm == null) {
            // Worked maximum: 0.78 + 0.05 + 0.06 + 0.06 = 0.95, plus 0.03 here gives 0.98; a card
            // with a fare and nothing else stays at 0.78.
            confidence += 0.03
        }

        val offer = RideOffer(
            platform = platformId,
            offerValue = fare,
            pickupDistanceKm = route.pickupDistanceKm,
            tripDistanceKm = route.tripDistanceKm,
            pickupTimeMinutes = route.pickupTimeMinutes,
            tripTimeMinutes = route.tripTimeMinutes,
            origin = route.origin,
            destination = route.destination,
            currency = "BRL",
            // confiança e status finais definidos no veredito do OfferValidator
            confidence = 0.0,
            captureMethod = doc.captureMethod,
            status = "incomplete"
        )

        val metadata = OfferExtractionMetadata(
            screenModelId = model,
            category = category,
            offerType = offerType,
            estimatedPerKmFromApp = estPerKm,
            includedBonusBrl = includedBonus,
            uberProBonusPercent = uberProPercent,
            passengerRating = rating,
            passengerRatingsCount = tripsCount,
            isVerifiedPassenger = uberVerified,
            hasMultipleStops = multipleStops,
            validationWarnings = route.warnings,
            matchedRuleVersion = "uber-builtin-1.0.0"
        )

        // The validator gets the computed confidence separately from the offer and returns the
        // final offer and metadata, including the requiresManualReview flag checked below.
        val result = OfferValidator.validate(offer, metadata, confidence)
        // Em revisão manual, prefere o resultado do motor dinâmico quando validado e mais confiável.
        if (result.metadata.requiresManualReview) {
            val dynamicResult = dynamicRuleEngine?.tryRead(doc, platformId)
            // The dynamic result replaces the built-in one only when it is validated and strictly
            // more confident; on a tie, a failure or with no engine, the built-in result is kept.
            if (dynamicResult != null && dynamicResult.offer.status == "validated" &&
                dynamicResult.offer.confidence > result.offer.confidence) {
                return dynamicResult
            }
        }
        return result
    }

    // -------------------------------------------------------------------------
    // Âncora Primária e isolamento espacial do card
    // -------------------------------------------------------------------------

    private fun locatePrimaryFareLine(doc: OcrDocument, lines: List<OcrLine>): OcrLine? {
        // The median line height of the active lines is the scale for the inline-fare height test
        // below.
        val ref = doc.medianLineHeight(lines)
        val candidates = mutableListOf<OcrLine>()
        for (line in lines) {
            val t = line.text.trim()
            val low = BrazilianNumberNormalizer.foldAsciiLower(t)
            // Taxas, estimativas e bônus do radar nunca são o preço base.
            val patternReject = low.contains("/km") || low.contains("/h") ||
                low.contains("est.") || low.contains("incluido") ||
                low.contains("incluida") || low.contains("retirada") || t.startsWith("+")
            if (patternReject) continue
            // Linhas de overlays externos nunca podem ser âncora do Uber.
            if (EXTERNAL_OVERLAY_PATTERNS.any { it.containsMatchIn(t) }) continue
            // Preço sozinho na linha, ou preço embutido numa linha bem mais alta que a mediana.
            if (PRIMARY_FARE_REGEX.containsMatchIn(t) ||
                (INLINE_FARE_REGEX.containsMatchIn(t) && line.boundingBox.height >= ref * 1.6f)) {
                // Example: with a median of 18 px, a longer line holding an R$ value qualifies
                // only if its box is at least 28.8 px tall.
                candidates.add(line)
            }
        }
        // No candidate makes read fall back to the dynamic engine and identifyScreenModel return
        // null.
        if (candidates.isEmpty()) return null
        // Desempate: maior largura; depois maior altura.
        return candidates.maxWithOrNull(
            compareBy<OcrLine> { it.boundingBox.width }
                .thenBy { it.boundingBox.height }
        )
    }

    /**
     * unit is the larger of the anchor height and twice the median height. Example: anchor height
     * 40 and median 18 give unit 40, so yMin = top − 128 and xMin = left − 44, floored at 0. A
     * button centered 200 px right of xMin keeps halfWidth 200 (allowed 168–300), giving xMax =
     * xMin + 410; without a button xMax = xMin + 488. Both are capped at the image width.
     */
    private fun isolateCardLines(doc: OcrDocument, lines: List<OcrLine>, anchor: OcrLine): List<OcrLine> {
        val ref = doc.medianLineHeight(lines)
        val unit = maxOf(anchor.boundingBox.height, ref * 2f)
        val yMin = anchor.boundingBox.top - 3.2f * unit
        val xMin = (anchor.boundingBox.left - 1.1f * unit).coerceAtLeast(0f)

        // O botão de aceite é procurado só abaixo da âncora e na faixa horizontal do card.
        val belowAnchor = lines.filter { line ->
            line.boundingBox.top > anchor.boundingBox.bottom &&
                line.boundingBox.left >= xMin &&
                line.boundingBox.centerX - xMin <= 9.5f * unit
        }
        // The first matching line in list order is used, so line order decides which button counts
        // when several appear.
        val accept = belowAnchor.firstOrNull { n ->
            ACEITAR_REGEX.containsMatchIn(n.text) || TENHO_INTERESSE_REGEX.containsMatchIn(n.text)
        }

        // The button sets the width only when its center lies right of the anchor's left edge;
        // otherwise the fixed 12.2-unit width applies.
        val xMax = if (accept != null && accept.boundingBox.centerX > anchor.boundingBox.left) {
            // O botão fica centralizado no card: a largura é o dobro da distância até o centro dele.
            val halfWidth = (accept.boundingBox.centerX - xMin).coerceIn(4.2f * unit, 7.5f * unit)
            minOf(doc.imageWidth.toFloat(), halfWidth * 2.05f + xMin)
        } else {
            minOf(doc.imageWidth.toFloat(), 12.2f * unit + xMin)
        }

        // With a button the card ends 0.8 median heights below it (14.4 px for a median of 18);
        // without one it reaches ten units below the anchor, capped at the larger image dimension.
        val yMax = accept?.let { it.boundingBox.bottom + ref * 0.8f }
            ?: minOf(
                maxOf(doc.imageWidth.toFloat(), doc.imageHeight.toFloat()),
                anchor.boundingBox.bottom + unit * 10f
            )

        // Top, bottom and left edge must fit the box, but only the line's center is compared with
        // xMax, so a long line may extend past the right edge and still be kept.
        return lines.filter { line ->
            val b = line.boundingBox
            b.top >= yMin && b.bottom <= yMax && b.left >= xMin && b.centerX <= xMax
        }.filterNot { BrazilianNumberNormalizer.isSingleArtifactToken(it.text) }
            // Linhas de overlay de outro app não podem contaminar a leitura.
            .filterNot { EXTERNAL_OVERLAY_PATTERNS.any { p -> p.containsMatchIn(it.text) } }
    }

    // -------------------------------------------------------------------------
    // Classificações
    // -------------------------------------------------------------------------

    private fun classifyModel(doc: OcrDocument, allLines: List<OcrLine>, card: List<OcrLine>, anchor: OcrLine): String {
        // blob covers only the card and allBlob the whole screen; only the radar-title band test
        // and the radar-text branch look outside the card.
        val blob = card.joinToString("\n") { BrazilianNumberNormalizer.foldAsciiLower(it.text) }
        val allBlob = allLines.joinToString("\n") { BrazilianNumberNormalizer.foldAsciiLower(it.text) }
        // The ratios require a positive image height; on a 2400 px tall image the anchor must
        // start above 1008 px and the radar title above 384 px for the full-screen rule.
        val anchoredNearTop = doc.imageHeight > 0 && anchor.boundingBox.top / doc.imageHeight < 0.42f
        val topRadarBand = allLines.any { line ->
            BrazilianNumberNormalizer.foldAsciiLower(line.text).contains("radar de viagens") &&
                doc.imageHeight > 0 && (line.boundingBox.top / doc.imageHeight) < 0.16f
        }
        // Branch order is the precedence: a card containing both "envios carro" and "priority" is
        // a delivery, and "exclusivo" or an accept button means an exclusive ride only when
        // nothing earlier matched. Everything not caught ends as MODEL_RADAR_MAP.
        return when {
            "fora do local de destino" in blob ||
                (anchoredNearTop && topRadarBand) -> MODEL_RADAR_FULLSCREEN_DEST
            "envios carro" in blob || "envios moto" in blob -> MODEL_EXCLUSIVE_DELIVERY
            "priority" in blob || "retirada prioritaria" in blob -> MODEL_RADAR_PRIORITY
            "exclusivo" in blob -> MODEL_EXCLUSIVE_RIDE
            card.any { ACEITAR_REGEX.containsMatchIn(it.text) } -> MODEL_EXCLUSIVE_RIDE
            // The interest button, unlike the accept button, marks the radar map model.
            card.any { TENHO_INTERESSE_REGEX.containsMatchIn(it.text) } -> MODEL_RADAR_MAP
            "radar de viagens" in allBlob -> MODEL_RADAR_MAP
            else -> MODEL_RADAR_MAP
        }
    }

    /**
     * Null when the normalizer cannot parse the anchor text; read then lowers its starting
     * confidence.
     */
    private fun extractPrimaryFareValue(text: String): Double? =
        BrazilianNumberNormalizer.parseCurrencyBrl(text)

    /**
     * Within one line, the list order of CATEGORY_PATTERNS breaks ties, so the earlier-listed
     * label wins when a line matches two patterns.
     */
    private fun detectCategory(card: List<OcrLine>): String? {
        // Primeira categoria encontrada, na ordem das linhas do card.
        for (line in card) {
            for ((pattern, label) in CATEGORY_PATTERNS) {
                if (pattern.containsMatchIn(line.text)) return label
            }
        }
        return null
    }

    /**
     * Any card line containing "exclusivo" yields "Exclusivo" first, even when classifyModel chose
     * the delivery or priority model.
     */
    private fun detectOfferType(card: List<OcrLine>, model: String): String = when {
        card.any { BrazilianNumberNormalizer.foldAsciiLower(it.text).contains("exclusivo") } -> "Exclusivo"
        model == MODEL_RADAR_PRIORITY -> "Radar Priority"
        model == MODEL_RADAR_FULLSCREEN_DEST -> "Radar de Viagens (Tela Cheia)"
        else -> "Radar de Viagens"
    }

    /**
     * The first line whose captured value parses wins; a match that fails to parse is skipped and
     * the scan goes on.
     */
    private fun extractEstPerKm(card: List<OcrLine>): Double? {
        for (line in card) {
            val m = EST_PER_KM_REGEX.find(line.text) ?: continue
            BrazilianNumberNormalizer.parseFlexibleDecimal(m.groupValues[1])?.let { return it }
        }
        return null
    }

    /**
     * Same first-parsable-match rule as extractEstPerKm, applied to the "+R$ ... incluído" line.
     */
    private fun extractIncludedBonus(card: List<OcrLine>): Double? {
        for (line in card) {
            val m = INCLUDED_BONUS_REGEX.find(line.text) ?: continue
            BrazilianNumberNormalizer.parseFlexibleDecimal(m.groupValues[1])?.let { return it }
        }
        return null
    }

    /**
     * Unlike the other extractors, the first matching line decides even when its digits overflow
     * Int, in which case null is returned without checking later lines.
     */
    private fun extractUberProPercent(card: List<OcrLine>): Int? {
        // "+25% de ganhos Uber Pro"
        for (line in card) {
            val m = UBER_PRO_REGEX.find(line.text)
            if (m != null) return m.groupValues[1].toIntOrNull()
        }
        return null
    }

    /**
     * A line whose rating parses outside 1.0–5.0 is skipped and later lines are tried; trips is
     * null when the count does not fit in an Int, while the rating is still returned.
     */
    private fun extractRating(card: List<OcrLine>): Pair<Double?, Int?> {
        for (line in card) {
            val m = RATING_REGEX.find(line.text) ?: continue
            val rating = BrazilianNumberNormalizer.parseFlexibleDecimal(m.groupValues[1])
            val trips = m.groupValues[2].toIntOrNull()
            // Descarta valores fora da faixa [1.00, 5.00].
            if (rating == null || rating !in 1.0..5.0) continue
            return rating to trips
        }
        return null to null
    }

    /**
     * Segment count is checked first, then each card line in order. A line with "sem parada" never
     * signals a stop. An exact chip label or any MULTIPLE_STOPS_PATTERNS match does. A bare
     * "parada"/"stop" word counts only if the line ends at most 6 px below the first segment's
     * top.
     */
    private fun detectMultipleStops(card: List<OcrLine>, totalSegmentsDetected: Int, firstSegmentTopY: Float? = null): Boolean {
        // Três ou mais segmentos de rota no card já indicam parada intermediária.
        if (totalSegmentsDetected >= 3) return true
        return card.any { line ->
            val text = line.text.trim()
            val low = BrazilianNumberNormalizer.foldAsciiLower(text)
            // Remove marcadores de lista/chip no início (•, ▪, ·, -, –, —, *, #, @, |, ., :, ;)
            // e colapsa espaços antes de casar.
            val cleaned = low.replace(Regex("^[•▪·\\-–—*#@|.:;\\s]+"), "").replace(Regex("\\s+"), " ").trim()
            // This exclusion runs before every positive test, and since "sem paradas" contains it,
            // the plural is excluded too.
            if ("sem parada" in cleaned) return@any false
            if (cleaned in STANDALONE_STOP_CHIP_LABELS) return@any true
            // Testing both forms lets a pattern match either the original accented spelling or the
            // folded, de-bulleted one.
            if (MULTIPLE_STOPS_PATTERNS.any { it.containsMatchIn(text) || it.containsMatchIn(cleaned) }) return@any true
            // A palavra "parada(s)"/"stop(s)" sozinha só conta acima do primeiro segmento de rota.
            if (firstSegmentTopY != null && line.boundingBox.bottom <= firstSegmentTopY + 6f) {
                // These regexes have no case flag but run on the folded lowercase text, so
                // capitalized words still match.
                if (Regex("\\bparadas?\\b").containsMatchIn(cleaned) ||
                    Regex("\\bstops?\\b").containsMatchIn(cleaned)) return@any true
            }
            false
        }
    }

    /**
     * lineIndex points into the below-anchor list built in extractRouteSegmentsAndAddresses, not
     * into the card, and feeds the subList bounds of the address blocks.
     */
    private data class RouteSegmentMatch(
        val lineIndex: Int,
        val isExplicitTripPrefix: Boolean,
        val usesLongMinutesWord: Boolean,
        val durationMinutes: Int?,
        val distanceKm: Double?
    )

    /**
     * Result of route extraction; with no segment every value is null and the count is 0, and
     * warnings carries notes passed on to the metadata.
     */
    private data class RouteExtraction(
        val pickupTimeMinutes: Int?,
        val pickupDistanceKm: Double?,
        val tripTimeMinutes: Int?,
        val tripDistanceKm: Double?,
        val origin: String?,
        val destination: String?,
        val totalSegmentsDetected: Int,
        val warnings: List<String>,
        // Topo do 1º segmento de rota; limita onde "parada" sozinha conta como badge.
        val firstSegmentTopY: Float? = null
    )

    // -------------------------------------------------------------------------
    // Extração de segmentos de rota e dos blocos contíguos de endereço por card
    // -------------------------------------------------------------------------

    /**
     * Segmentos no formato `Xh Ymin (Z km)` / `Xmin (Z km)` / `Xmin (Z m)` via
     * [ROUTE_SEGMENT_REGEX]. Com dois ou mais segmentos, o primeiro é o embarque e os
     * seguintes somam a viagem. Com um só, o prefixo `viagem de ` ou a palavra "minutos"
     * o tratam como trecho de viagem; caso contrário, como embarque.
     */
    private fun extractRouteSegmentsAndAddresses(card: List<OcrLine>, anchor: OcrLine): RouteExtraction {
        val warnings = mutableListOf<String>()
        /**
         * Only lines strictly below the fare are searched, so segments beside or above it are
         * ignored.
         */
        val segmentsBelowAnchor = card.filter { it.boundingBox.top > anchor.boundingBox.bottom }

        val matches = mutableListOf<RouteSegmentMatch>()
        for ((idx, raw) in segmentsBelowAnchor.withIndex()) {
            val text = raw.text.trim()
            val low = BrazilianNumberNormalizer.foldAsciiLower(text)
            // Lines such as "N min do destino" are footer text, not route segments, even though
            // they contain minutes.
            if ("do destino" in low) continue
            val match = ROUTE_SEGMENT_REGEX.find(text) ?: continue
            // Groups: 1 is the "viagem de" prefix, 2 the hours, 3 the minutes, 4 the distance
            // digits and 5 the unit km or m.
            val hasTripPrefix = match.groupValues[1].isNotBlank()
            val hours = match.groupValues[2]
            val mins = match.groupValues[3]
            val distRaw = match.groupValues[4]
            val unit = match.groupValues[5]
            val minutes = BrazilianNumberNormalizer.parseDurationMinutes(hours, mins)
            val dist = BrazilianNumberNormalizer.parseDistanceKm(distRaw, unit)
            // Any "minuto" in the line, even outside the matched part, marks the long form.
            val usesLongWord = low.contains("minuto")
            matches.add(RouteSegmentMatch(idx, hasTripPrefix, usesLongWord, minutes, dist))
        }

        if (matches.size >= 2) {
            val pickupMatch = matches[0]
            val tripMatch = matches[1]
            // The destination address follows the last segment, so with intermediate stops the
            // final stop's address is reported.
            val finalStopMatch = matches.last()

            // Com paradas, tempo e distância da viagem somam todos os segmentos após o embarque.
            val tripTime = if (matches.size == 2) {
                tripMatch.durationMinutes
            } else {
                val times = matches.drop(1).mapNotNull { it.durationMinutes }
                // Example: segments of 6, 13 and 37 min give pickup 6 and trip 13 + 37 = 50.
                // Segments without a duration are left out of the sum, and if all lack one the
                // second segment's null applies.
                if (times.isNotEmpty()) times.sum() else tripMatch.durationMinutes
            }
            val tripKm = if (matches.size == 2) {
                tripMatch.distanceKm
            } else {
                val distances = matches.drop(1).mapNotNull { it.distanceKm }
                // The sum is truncated, not rounded, to two decimals: 3.2 + 4.567 km gives 776.7,
                // then 776, then 7.76.
                if (distances.isNotEmpty()) (distances.sum() * 100.0).toInt() / 100.0 else tripMatch.distanceKm
            }

            // Pickup address lines come only from between the pickup segment and the next segment,
            // at most three.
            val pickupBlock = extractContiguousAddressBlock(
                segmentsBelowAnchor[pickupMatch.lineIndex],
                segmentsBelowAnchor.subList(pickupMatch.lineIndex + 1, tripMatch.lineIndex),
                maxLines = 3
            )
            // The destination takes at most two lines after the last segment, stopping at the
            // footer.
            val destinationBlock = extractContiguousAddressBlock(
                segmentsBelowAnchor[finalStopMatch.lineIndex],
                segmentsBelowAnchor.subList(finalStopMatch.lineIndex + 1, segmentsBelowAnchor.size),
                maxLines = 2
            )

            return RouteExtraction(
                pickupTimeMinutes = pickupMatch.durationMinutes,
                pickupDistanceKm = pickupMatch.distanceKm,
                tripTimeMinutes = tripTime,
                tripDistanceKm = tripKm,
                origin = BrazilianNumberNormalizer.joinAddressLines(pickupBlock),
                destination = BrazilianNumberNormalizer.joinAddressLines(destinationBlock),
                totalSegmentsDetected = matches.size,
                warnings = warnings,
                firstSegmentTopY = segmentsBelowAnchor[pickupMatch.lineIndex].boundingBox.top
            )
        }

        if (matches.size == 1) {
            val onlyMatch = matches[0]
            warnings.add("Apenas um trecho de rota (embarque ou viagem) foi reconhecido na tela.")
            // A lone segment without "viagem de" or "minutos" is taken as the pickup leg.
            val isTripSegment = onlyMatch.isExplicitTripPrefix || onlyMatch.usesLongMinutesWord
            val after = segmentsBelowAnchor.subList(onlyMatch.lineIndex + 1, segmentsBelowAnchor.size)
            // O bloco de endereço vai até o rodapé; linhas que não são endereço são descartadas
            // sem encerrar a varredura.
            val footer = after.indexOfFirst { FOOTER_STOP_PATTERNS.any { p -> p.containsMatchIn(it.text) } }
            // Unlike the two-segment path, no gap, column or line-count limit applies here; every
            // non-address line before the footer is dropped and the rest are joined.
            val bounded = if (footer >= 0) after.subList(0, footer) else after
            val addressLines = bounded.filterNot { isNonAddressCardLine(it.text) }
            val address = BrazilianNumberNormalizer.joinAddressLines(addressLines.map { it.text })
            return if (isTripSegment) {
                RouteExtraction(
                    pickupTimeMinutes = null,
                    pickupDistanceKm = null,
                    tripTimeMinutes = onlyMatch.durationMinutes,
                    tripDistanceKm = onlyMatch.distanceKm,
                    origin = null,
                    destination = address,
                    totalSegmentsDetected = 1,
                    warnings = warnings
                )
            } else {
                RouteExtraction(
                    pickupTimeMinutes = onlyMatch.durationMinutes,
                    pickupDistanceKm = onlyMatch.distanceKm,
                    tripTimeMinutes = null,
                    tripDistanceKm = null,
                    origin = address,
                    destination = null,
                    totalSegmentsDetected = 1,
                    warnings = warnings
                )
            }
        }

        /**
         * Reached only when no below-anchor line matched the segment regex.
         */
        warnings.add("Nenhum trecho de tempo/distância foi reconhecido no card da oferta.")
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

    /**
     * Coleta as linhas de endereço contíguas a partir de [anchorLine], aceitando um GAP vertical
     * de até `unit * 1.65` e desvio horizontal de até `unit * 2.8`.
     * [maxLines] evita que um bloco único engula todas as linhas seguintes.
     */
    private fun extractContiguousAddressBlock(
        anchorLine: OcrLine,
        candidates: List<OcrLine>,
        maxLines: Int
    ): List<String> {
        // The anchor height, floored at 12 px, sets both tolerances: a 20 px anchor allows a 33 px
        // vertical gap and a 56 px left-edge offset.
        val unit = anchorLine.boundingBox.height.coerceAtLeast(12f)
        val sameColumnLeft = anchorLine.boundingBox.left
        val out = mutableListOf<String>()
        // lastBottom only grows, so after overlapping boxes the gap is measured from the lowest
        // bottom so far.
        var lastBottom = anchorLine.boundingBox.bottom
        for (line in candidates) {
            // Para no rodapé do card (aceite, tempo até o destino, aviso de área de transferência).
            if (FOOTER_STOP_PATTERNS.any { it.containsMatchIn(line.text) }) break
            if (isNonAddressCardLine(line.text)) continue
            val leftOff = abs(line.boundingBox.left - sameColumnLeft)
            // A line in another column is skipped without ending the block, while a too-large
            // vertical gap ends it.
            if (leftOff > unit * 2.8f) continue
            val verticalGap = line.boundingBox.top - lastBottom
            if (verticalGap > unit * 1.65f) break
            out.add(line.text)
            lastBottom = maxOf(lastBottom, line.boundingBox.bottom)
            // Only accepted lines count toward maxLines; skipped lines do not use it up.
            if (out.size >= maxLines) break
        }
        return out
    }

    /**
     * True for any line that belongs to the card's chrome rather than to an address: artifacts,
     * fare extras, rating, category, badges, stop hints, the PIN line and footer text. Both the
     * raw and the folded text are tested where accents or case could matter.
     */
    private fun isNonAddressCardLine(text: String): Boolean {
        val low = BrazilianNumberNormalizer.foldAsciiLower(text)
        if (BrazilianNumberNormalizer.isSingleArtifactToken(text)) return true
        if (EST_PER_KM_REGEX.containsMatchIn(text)) return true
        if (INCLUDED_BONUS_REGEX.containsMatchIn(text)) return true
        if (UBER_PRO_REGEX.containsMatchIn(text)) return true
        if (RATING_REGEX.containsMatchIn(text)) return true
        if (CATEGORY_PATTERNS.any { it.first.containsMatchIn(low) }) return true
        if ("exclusivo" in low || "radar de viagens" in low) return true
        if ("fora do local de destino" in low) return true
        if ("verificado" in low) return true
        if ("retirada prioritaria" in low) return true
        if ("km/h" in low || "pagamento" in low) return true
        if ("viagem longa" in low || "multiplas paradas" in low || "varias paradas" in low) return true
        // The exact-label test uses the folded line without stripping bullets, unlike the
        // comparison in detectMultipleStops.
        if ("com parada" in low || "inclui parada" in low ||
            "parada adicional" in low || "parada extra" in low ||
            low in STANDALONE_STOP_CHIP_LABELS) return true
        // Linha do código PIN não é endereço.
        if ("codigo pin" in low) return true
        if (MULTIPLE_STOPS_PATTERNS.any { it.containsMatchIn(text) || it.containsMatchIn(low) }) return true
        if (FOOTER_STOP_PATTERNS.any { it.containsMatchIn(text) }) return true
        return false
    }
}
