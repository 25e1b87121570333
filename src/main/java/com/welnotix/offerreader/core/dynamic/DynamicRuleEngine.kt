package com.welnotix.offerreader.core.dynamic

import com.welnotix.offerreader.core.model.OcrDocument
import com.welnotix.offerreader.core.model.OcrLine
import com.welnotix.offerreader.core.model.OfferExtractionMetadata
import com.welnotix.offerreader.core.model.OfferReadResult
import com.welnotix.offerreader.core.model.RideOffer
import com.welnotix.offerreader.core.normalizer.BrazilianNumberNormalizer
import com.welnotix.offerreader.core.validation.OfferValidator

/**
 * Leitura de ofertas através de modelos dinâmicos. Entre os modelos ativos da plataforma,
 * considera apenas aqueles cujas âncoras obrigatórias aparecem todas no documento e escolhe
 * o de maior pontuação (duas vezes o número de âncoras obrigatórias mais as âncoras opcionais
 * encontradas); aplica as regras desse modelo e devolve um [OfferReadResult] validado.
 *
 * O valor da viagem vem da linha que casa com o regex de valor e tem a maior altura,
 * ignorando linhas de preço por km, estimativas, valores incluídos ou que começam por "+".
 */
class DynamicRuleEngine(private val models: MutableList<DynamicScreenModel> = mutableListOf()) {

    /** Substitui a lista de modelos, mantendo apenas os ativos. */
    fun replaceModels(updated: List<DynamicScreenModel>) {
        models.clear()
        models.addAll(updated.filter { it.isActive })
    }

    fun getActiveModels(platform: String? = null): List<DynamicScreenModel> = models.filter {
        // isActive is checked again because the constructor list is not filtered.
        it.isActive && (platform == null || it.platform.equals(platform, ignoreCase = true))
    }

    /**
     * Tenta interpretar [doc] com algum modelo dinâmico da [platform]. Devolve `null` se
     * não houver modelo ativo, linhas ou modelo compatível, ou se o regex de valor do
     * modelo escolhido for inválido.
     */
    fun tryRead(doc: OcrDocument, platform: String): OfferReadResult? {
        val candidates = getActiveModels(platform)
        if (candidates.isEmpty()) return null
        val lines = doc.activeLinesSorted()
        if (lines.isEmpty()) return null
        // Anchors are folded the same way, so matching ignores case and accents; lines are joined
        // with newlines.
        val normFull = lines.joinToString("\n") { BrazilianNumberNormalizer.foldAsciiLower(it.text) }

        // Só entram modelos com todas as âncoras obrigatórias presentes; a pontuação é
        // o dobro das obrigatórias mais as opcionais encontradas.
        val best = candidates
            .mapNotNull { model ->
                val required = model.rules.requiredAnchors
                // Worked numbers: two required anchors plus one optional found scores 5; on a tie,
                // maxByOrNull keeps the earlier model.
                if (required.any { !normFull.contains(BrazilianNumberNormalizer.foldAsciiLower(it)) }) null
                else model to required.size * 2 +
                        model.rules.optionalAnchors.count { normFull.contains(BrazilianNumberNormalizer.foldAsciiLower(it)) }
            }
            .maxByOrNull { it.second }
            ?.first ?: return null

        return executeModel(doc, lines, best)
    }

    private fun executeModel(
        doc: OcrDocument,
        lines: List<OcrLine>,
        model: DynamicScreenModel,
    ): OfferReadResult? {
        val rules = model.rules
        // Invalid exclude patterns are dropped and the rest still apply.
        val excludeRegexes = rules.excludeLinePatterns.mapNotNull {
            runCatching { Regex(it, RegexOption.IGNORE_CASE) }.getOrNull()
        }
        val active = lines.filter { line -> excludeRegexes.none { it.containsMatchIn(line.text) } }

        // A bad fare regex aborts the model, while a bad pickup, trip, estimate or bonus regex
        // only leaves that field null.
        val fareRx = runCatching { Regex(rules.fareRegex, RegexOption.IGNORE_CASE) }.getOrNull() ?: return null
        val pickupRx = runCatching { Regex(rules.pickupRegex, RegexOption.IGNORE_CASE) }.getOrNull()
        val tripRx = runCatching { Regex(rules.tripRegex, RegexOption.IGNORE_CASE) }.getOrNull()
        val estRx = rules.estPerKmRegex?.let { runCatching { Regex(it, RegexOption.IGNORE_CASE) }.getOrNull() }
        val bonusRx = rules.bonusRegex?.let { runCatching { Regex(it, RegexOption.IGNORE_CASE) }.getOrNull() }

        val medianH = doc.medianLineHeight(active)

        // Linha do valor da viagem: descarta linhas de preço por km, estimativas, valores
        // incluídos ou iniciadas por "+", e fica com a mais alta entre as que casam com o regex.
        val fareLine = active
            .filterNot { line ->
                val n = BrazilianNumberNormalizer.foldAsciiLower(line.text)
                "/km" in n || "est." in n || "incluido" in n || "incluida" in n || line.text.trim().startsWith("+")
            }
            .filter { fareRx.containsMatchIn(it.text) }
            .maxByOrNull { it.boundingBox.height }
        // The fare comes from capture group 1; without it the fare is null but the line still sets
        // the zone.
        val fare = fareLine?.let { line ->
            fareRx.find(line.text)?.groupValues?.getOrNull(1)?.let { BrazilianNumberNormalizer.parseFlexibleDecimal(it) }
        }

        // Zona da oferta: faixa vertical em torno da linha do valor, medida em alturas de linha.
        val (zoneTop, zoneBottom) = fareLine?.let { fl ->
            val h = fl.boundingBox.height.coerceAtLeast(medianH * 1.5f)
            (fl.boundingBox.top - (h * 3.5f)) to (fl.boundingBox.bottom + (h * 9.5f))
        } ?: (null to null)

        // With no fare line, every non-excluded line is searched.
        val zoneLines = if (zoneTop != null && zoneBottom != null) {
            active.filter { it.boundingBox.top >= zoneTop && it.boundingBox.bottom <= zoneBottom }
        } else active

        var pickupMin: Int? = null
        var pickupKm: Double? = null
        var tripMin: Int? = null
        var tripKm: Double? = null
        var perKmFare: Double? = null
        var bonus: Double? = null

        // Índices das linhas de embarque e de viagem; os endereços ficam entre elas e depois da segunda.
        val labelMatches = mutableListOf<Int>()
        zoneLines.forEachIndexed { i, line ->
            val t = line.text.trim()
            // The first match wins for per-km fare and bonus, and these are checked on label lines
            // too.
            if (perKmFare == null && estRx != null) estRx.find(t)?.groupValues?.getOrNull(1)
                ?.let { perKmFare = BrazilianNumberNormalizer.parseFlexibleDecimal(it) }
            if (bonus == null && bonusRx != null) bonusRx.find(t)?.groupValues?.getOrNull(1)
                ?.let { bonus = BrazilianNumberNormalizer.parseFlexibleDecimal(it) }

            val pm = if (pickupMin == null && pickupRx != null) pickupRx.find(t) else null
            if (pm != null && labelMatches.isEmpty()) {
                // Pickup is accepted only while no label index is recorded, so it can only take
                // the first slot; returning here keeps the same line from also counting as the
                // trip line.
                val (time, dist) = extractTimeAndDist(pm); pickupMin = time; pickupKm = dist; labelMatches += i
                return@forEachIndexed
            }
            val tm = if (tripMin == null && tripRx != null) tripRx.find(t) else null
            // Trip matching continues on later lines while tripMin stays null, so each match
            // appends another index.
            if (tm != null) { val (time, dist) = extractTimeAndDist(tm); tripMin = time; tripKm = dist; labelMatches += i }
        }

        // Only the first two recorded indices bound the addresses, whichever regex produced them.
        val pickupAddress = if (labelMatches.size >= 2)
            BrazilianNumberNormalizer.joinAddressLines(zoneLines.subList(labelMatches[0] + 1, labelMatches[1]).map { it.text }) else null
        val dropOffAddress = if (labelMatches.size >= 2)
            BrazilianNumberNormalizer.joinAddressLines(
                zoneLines.subList(labelMatches[1] + 1, zoneLines.size)
                    .takeWhile {
                        // The drop-off address stops at the first line with an action or arrival
                        // phrase.
                        val n = BrazilianNumberNormalizer.foldAsciiLower(it.text)
                        "aceitar" !in n && "interesse" !in n && "minutos do destino" !in n
                    }.map { it.text })
            else null

        val offer = RideOffer(
            model.platform.lowercase(), fare, pickupKm,
            tripKm, pickupMin, tripMin,
            pickupAddress, dropOffAddress, "BRL", 0.0,
            doc.captureMethod, "incomplete",
        )
        val meta = OfferExtractionMetadata(
            screenModelId = model.modelName,
            estimatedPerKmFromApp = perKmFare,
            includedBonusBrl = bonus,
            matchedRuleVersion = "dynamic-v${model.version}",
        )
        // The higher boost needs a fare line at least minFareHeightRatio times the median height.
        val boost = if (fareLine != null && fareLine.boundingBox.height >= medianH * rules.minFareHeightRatio) 0.85 else 0.72
        return OfferValidator.validate(offer, meta, boost)
    }

    private fun extractTimeAndDist(match: MatchResult): Pair<Int?, Double?> {
        val g = match.groupValues
        // groupValues holds the whole match at index 0, so size 5 means four capture groups: two
        // for duration, then distance value and unit.
        if (g.size >= 5) {
            return BrazilianNumberNormalizer.parseDurationMinutes(g[1], g[2]) to
                    BrazilianNumberNormalizer.parseDistanceKm(g[3], g[4])
        }
        // With three capture groups, the only duration group goes to the second argument and the
        // first is null.
        if (g.size == 4) {
            return BrazilianNumberNormalizer.parseDurationMinutes(null, g[1]) to
                    BrazilianNumberNormalizer.parseDistanceKm(g[2], g[3])
        }
        return null to null
    }
}
