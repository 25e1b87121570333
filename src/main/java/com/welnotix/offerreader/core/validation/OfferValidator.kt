/*
 * Checks an extracted ride offer for missing fields, out-of-range values, implausible implied
 * speeds and agreement with the screen's per-km estimate. Each finding moves a starting confidence
 * up or down and may add a Portuguese warning. Confidence is then clamped to 0.05–0.99 and rounded
 * to two decimals, and a status is picked in priority order: invalid, incomplete, low_confidence,
 * validated. Non-validated statuses cap confidence and require manual review, and the result
 * carries copies of the offer and metadata with these outcomes.
 */
package com.welnotix.offerreader.core.validation

import com.welnotix.offerreader.core.model.OfferExtractionMetadata
import com.welnotix.offerreader.core.model.OfferReadResult
import com.welnotix.offerreader.core.model.RideOffer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object OfferValidator {

    /**
     * A rounded confidence below this, such as 0.74, makes a complete, in-range offer
     * low_confidence instead of validated.
     */
    const val LOW_CONFIDENCE_THRESHOLD = 0.75

    fun validate(
        offer: RideOffer,
        metadata: OfferExtractionMetadata,
        baseConfidence: Double
    ): OfferReadResult {
        var confidence = baseConfidence
        // Starts from warnings already on the metadata so earlier findings are kept; duplicates
        // are removed only at the end.
        val warnings = metadata.validationWarnings.toMutableList()

        val value = offer.offerValue
        val pickupDistance = offer.pickupDistanceKm
        val tripDistance = offer.tripDistanceKm
        val pickupMinutes = offer.pickupTimeMinutes
        val tripMinutes = offer.tripTimeMinutes

        // The value counts as missing when it is null, but distance and time count only when both
        // their pickup and trip parts are null.
        val missing = mutableListOf<String>()
        if (value == null) missing.add("valor da corrida")
        if (pickupDistance == null && tripDistance == null) missing.add("distância")
        if (pickupMinutes == null && tripMinutes == null) missing.add("tempo")

        // When only one half of a pair is present, a warning and a penalty apply; a missing trip
        // half costs more than a missing pickup half.
        if (pickupDistance == null && tripDistance != null) {
            warnings.add("Distância até o embarque não identificada; cálculo pode subestimar custo operacional.")
            confidence -= 0.15
        }

        if (tripDistance == null && pickupDistance != null) {
            warnings.add("Distância da viagem não identificada; conferir manualmente.")
            confidence -= 0.25
        }

        if (pickupMinutes == null && tripMinutes != null) {
            warnings.add("Tempo até o embarque não identificado.")
            confidence -= 0.1
        }

        if (tripMinutes == null && pickupMinutes != null) {
            warnings.add("Tempo da viagem não identificado.")
            confidence -= 0.2
        }

        // Set by any out-of-range value; it outranks missing fields when the status is chosen.
        var hasInvalid = false

        if (value != null && (value < 2.0 || value > 2500.0)) {
            warnings.add("Valor da oferta fora da faixa esperada (R$ ${"%.2f".format(value)}).")
            confidence -= 0.35
            hasInvalid = true
        }

        if (pickupDistance != null && (pickupDistance < 0 || pickupDistance > 150.0)) {
            warnings.add("Distância de embarque fora da faixa esperada (${pickupDistance} km).")
            confidence -= 0.3
            hasInvalid = true
        }

        // Trip distance and time must be strictly positive, while pickup values may be zero.
        if (tripDistance != null && (tripDistance <= 0 || tripDistance > 500.0)) {
            warnings.add("Distância da viagem fora da faixa esperada (${tripDistance} km).")
            confidence -= 0.3
            hasInvalid = true
        }

        if (pickupMinutes != null && (pickupMinutes < 0 || pickupMinutes > 180)) {
            warnings.add("Tempo de embarque fora da faixa esperada (${pickupMinutes} min).")
            confidence -= 0.25
            hasInvalid = true
        }

        if (tripMinutes != null && (tripMinutes <= 0 || tripMinutes > 600)) {
            warnings.add("Tempo da viagem fora da faixa esperada (${tripMinutes} min).")
            confidence -= 0.25
            hasInvalid = true
        }

        // Example: 30 km in 10 min gives 30 / (10/60) = 180 km/h, which is above 150 and costs
        // 0.3; the minutes > 0 test avoids division by zero.
        if (tripDistance != null && tripMinutes != null && tripMinutes > 0) {
            val implicitSpeed = tripDistance / (tripMinutes / 60.0)
            if (implicitSpeed > 150.0) {
                warnings.add("Velocidade implícita da viagem muito alta (${implicitSpeed.roundToInt()} km/h); possível erro de OCR em km/min.")
                confidence -= 0.3
            }
        }

        if (pickupDistance != null && pickupMinutes != null && pickupMinutes > 0) {
            val approachSpeed = pickupDistance / (pickupMinutes / 60.0)
            if (approachSpeed > 150.0) {
                warnings.add("Velocidade implícita do embarque muito alta (${approachSpeed.roundToInt()} km/h); conferir valores.")
                confidence -= 0.25
            }
        }

        // The per-km check runs only when the screen estimate, the value and both distances exist;
        // otherwise estimateMatch stays null and becomes checksumPassed.
        val estimatedPerKm = metadata.estimatedPerKmFromApp
        val estimateMatch: Boolean? = if (
            estimatedPerKm != null &&
            value != null &&
            pickupDistance != null &&
            tripDistance != null
        ) {
            val total = pickupDistance + tripDistance
            if (total > 0) {
                // Example: R$ 20.00 over 2 + 8 km is 2.00/km; against a shown 2.05, the diff of
                // 0.05 is within 0.08, so confidence gains 0.03 and it counts as a match.
                val calculatedPerKm = value / total
                val diff = abs(calculatedPerKm - estimatedPerKm)
                when {
                    diff <= 0.03 -> {
                        confidence += 0.1
                        true
                    }
                    diff <= 0.08 -> {
                        confidence += 0.03
                        true
                    }
                    else -> {
                        warnings.add(
                            "Divergência com estimativa da tela: calculado R$ ${"%.2f".format(calculatedPerKm)}/km vs exibido R$ ${"%.2f".format(estimatedPerKm)}/km."
                        )
                        confidence -= 0.35
                        false
                    }
                }
            } else null
        } else null

        // Penalized only when both addresses are null or blank.
        if (offer.origin.isNullOrBlank() && offer.destination.isNullOrBlank()) {
            warnings.add("Endereços de origem e destino não identificados.")
            confidence -= 0.1
        }

        // Clamp, then round to two decimals, so 1.12 becomes 0.99 and 0.734 becomes 0.73.
        confidence = min(0.99, max(0.05, confidence))
        val roundedConfidence = (confidence * 100.0).roundToInt() / 100.0

        val status = when {
            hasInvalid -> "invalid"
            missing.isNotEmpty() -> {
                // Inserted at index 0 so the incomplete reason leads the warning list.
                warnings.add(0, "Oferta incompleta: faltando ${missing.joinToString(", ")}.")
                "incomplete"
            }
            roundedConfidence < LOW_CONFIDENCE_THRESHOLD -> "low_confidence"
            else -> "validated"
        }

        // Caps keep flawed offers low, so an incomplete offer at 0.80 is reported as 0.55.
        val finalConfidence = when (status) {
            "validated" -> roundedConfidence
            "incomplete" -> min(roundedConfidence, 0.55)
            "invalid" -> min(roundedConfidence, 0.3)
            else -> roundedConfidence
        }

        val needsReview = status != "validated"

        val validatedOffer = offer.copy(
            confidence = finalConfidence,
            status = status
        )

        // distinct() drops repeated warnings and keeps the first occurrence of each in order.
        val validatedMetadata = metadata.copy(
            checksumPassed = estimateMatch,
            requiresManualReview = needsReview,
            validationWarnings = warnings.distinct()
        )

        return OfferReadResult(
            offer = validatedOffer,
            metadata = validatedMetadata
        )
    }
}
