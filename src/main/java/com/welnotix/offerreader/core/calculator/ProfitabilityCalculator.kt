/*
 * Turns a read ride offer and the driver's cost settings into a profitability verdict. calculate
 * adds the pickup and trip legs into a total distance and time. It estimates fuel and operating
 * cost, then derives net and gross earnings per km and per hour. classifyMetric grades the chosen
 * per-km and per-hour figures against the min/target bands, and an ordered rule list picks the
 * overall grade and message. The OfferReadResult overload only passes on the offer and its
 * multiple-stops flag.
 */
package com.welnotix.offerreader.core.calculator

import com.welnotix.offerreader.core.model.OfferReadResult
import com.welnotix.offerreader.core.model.RideOffer
import kotlin.math.roundToInt

object ProfitabilityCalculator {

    /**
     * Rounds to two decimals, e.g. 3.456 becomes 345.6, rounds to 346, and returns 3.46.
     */
    private fun round2(v: Double): Double = (v * 100.0).roundToInt() / 100.0

    /** Classifica um indicador (ex.: R$/km) frente às faixas mín / meta. */
    fun classifyMetric(value: Double?, minThreshold: Double, targetThreshold: Double): ProfitabilityClassification {
        if (value == null) return ProfitabilityClassification.INCOMPLETO
        // Sorting the two thresholds keeps grading correct even if min and target are configured
        // swapped. With 1.30/1.80: 1.80 gives VERDE, 1.50 AMARELO, 1.20 VERMELHO.
        val min = minOf(minThreshold, targetThreshold)
        val max = maxOf(minThreshold, targetThreshold)
        return when {
            value >= max -> ProfitabilityClassification.VERDE
            value >= min -> ProfitabilityClassification.AMARELO
            else -> ProfitabilityClassification.VERMELHO
        }
    }

    fun calculate(
        offer: RideOffer,
        config: DriverFinancialConfig,
        hasMultipleStops: Boolean = false
    ): ProfitabilityResult {
        val offerValue = offer.offerValue
        val pickupKm = offer.pickupDistanceKm
        val tripKm = offer.tripDistanceKm
        val pickupMin = offer.pickupTimeMinutes
        val tripMin = offer.tripTimeMinutes

        // A single missing leg counts as zero here; the total is null only when both legs are
        // absent.
        val totalDistanceKm = when {
            pickupKm != null || tripKm != null -> round2((pickupKm ?: 0.0) + (tripKm ?: 0.0))
            else -> null
        }
        val totalTimeMin = when {
            pickupMin != null || tripMin != null -> (pickupMin ?: 0) + (tripMin ?: 0)
            else -> null
        }

        val missingLeg = pickupKm == null || tripKm == null || pickupMin == null || tripMin == null

        // This covers more than the early-return test below: zero total time and a reader status
        // of "incomplete" or "invalid" still get full numbers, but their final grade is
        // INCOMPLETO.
        val incomplete = offerValue == null ||
            totalDistanceKm == null || totalDistanceKm <= 0.0 ||
            totalTimeMin == null || totalTimeMin <= 0 ||
            missingLeg ||
            offer.status == "incomplete" || offer.status == "invalid"

        // Without value, distance or both legs there is nothing to compute
        if (offerValue == null || totalDistanceKm == null || totalDistanceKm <= 0.0 || missingLeg) {
            return ProfitabilityResult(
                offerValue = offerValue?.let { round2(it) },
                operationalDistanceKm = totalDistanceKm,
                totalTimeMinutes = totalTimeMin,
                fuelCost = null,
                operationalCost = null,
                totalEstimatedCost = null,
                estimatedProfit = null,
                profitMarginPercent = null,
                netEarningsPerKm = null,
                netEarningsPerHour = null,
                grossEarningsPerKm = null,
                grossEarningsPerHour = null,
                kmMetricClassification = ProfitabilityClassification.INCOMPLETO,
                hourMetricClassification = ProfitabilityClassification.INCOMPLETO,
                classification = ProfitabilityClassification.INCOMPLETO,
                isPartialCalculation = true,
                reason = "Leitura parcial (embarque ou viagem ausente) — aguarde a tela completa ou corrija manualmente."
            )
        }

        // Consumption is floored at 1 km/l, so a zero or negative setting cannot divide by zero.
        // Example: 10 km at 10 km/l and R$6/l gives fuel 6.00. Operating cost is 10×0.25+0 = 2.50,
        // so the total cost is 8.50. An offer of 20 then yields profit 11.50, margin 58%, net/km
        // 1.15 and gross/km 2.00.
        val consumption = config.vehicleConsumptionKmPerLiter.coerceAtLeast(1.0)
        val fuelCost = round2((totalDistanceKm / consumption) * config.fuelPricePerLiter)
        val opCost = round2((totalDistanceKm * config.operationalCostPerKm) + config.fixedCostPerTrip)
        val totalCostEstimated = round2(fuelCost + opCost)
        val netProfit = round2(offerValue - totalCostEstimated)
        // Margin is left null when the offer value is zero or negative, avoiding a division by
        // zero.
        val marginPercent = if (offerValue > 0) ((netProfit / offerValue) * 100.0).roundToInt() else null
        val netPerKm = round2(netProfit / totalDistanceKm)
        val brutoPerKm = round2(offerValue / totalDistanceKm)
        // Zero total time leaves both hourly figures null, so the hour metric grades as INCOMPLETO
        // rather than dividing by zero.
        val netPerHour = if (totalTimeMin != null && totalTimeMin > 0) {
            round2(netProfit / (totalTimeMin / 60.0))
        } else {
            null
        }
        val brutoPerHour = if (totalTimeMin != null && totalTimeMin > 0) {
            round2(offerValue / (totalTimeMin / 60.0))
        } else {
            null
        }

        // Whichever figure is chosen, gross or net, it is compared with the same minNet/targetNet
        // bands.
        val kmForClassify = if (config.useGrossForClassification) brutoPerKm else netPerKm
        val hourForClassify = if (config.useGrossForClassification) brutoPerHour else netPerHour

        val cKm = classifyMetric(kmForClassify, config.minNetPerKm, config.targetNetPerKm)
        val cHr = classifyMetric(hourForClassify, config.minNetPerHour, config.targetNetPerHour)

        // The first matching rule wins, so an incomplete read overrides the stop, minimum-profit
        // and band checks. A red grade on either metric makes the whole offer red. Green needs km
        // green and hour green or unknown; everything else is yellow.
        val (final, msg) = when {
            incomplete -> Pair(ProfitabilityClassification.INCOMPLETO, "Leitura incompleta — confira os campos antes de decidir.")
            hasMultipleStops && !config.allowStops -> Pair(ProfitabilityClassification.VERMELHO, "Corrida com parada (desativada nas suas preferências).")
            netProfit < config.minNetProfitPerTrip -> Pair(ProfitabilityClassification.VERMELHO, "Lucro estimado abaixo do mínimo configurado.")
            cKm == ProfitabilityClassification.VERMELHO || cHr == ProfitabilityClassification.VERMELHO -> {
                Pair(ProfitabilityClassification.VERMELHO, "Rentabilidade abaixo da meta mínima (R$/km ou R$/h).")
            }
            cKm == ProfitabilityClassification.VERDE &&
                (cHr == ProfitabilityClassification.VERDE || cHr == ProfitabilityClassification.INCOMPLETO) -> {
                Pair(ProfitabilityClassification.VERDE, "Rentabilidade acima das metas configuradas.")
            }
            else -> Pair(ProfitabilityClassification.AMARELO, "Rentabilidade próxima da meta mínima configurada.")
        }

        return ProfitabilityResult(
            offerValue = round2(offerValue),
            operationalDistanceKm = totalDistanceKm,
            totalTimeMinutes = totalTimeMin,
            fuelCost = fuelCost,
            operationalCost = opCost,
            totalEstimatedCost = totalCostEstimated,
            estimatedProfit = netProfit,
            profitMarginPercent = marginPercent,
            netEarningsPerKm = netPerKm,
            netEarningsPerHour = netPerHour,
            grossEarningsPerKm = brutoPerKm,
            grossEarningsPerHour = brutoPerHour,
            kmMetricClassification = cKm,
            hourMetricClassification = cHr,
            classification = final,
            isPartialCalculation = incomplete,
            reason = msg
        )
    }

    /**
     * hasMultipleStops comes from the read metadata, so stop rejection only applies through this
     * overload or an explicit argument.
     */
    fun calculate(readResult: OfferReadResult, config: DriverFinancialConfig): ProfitabilityResult =
        calculate(readResult.offer, config, readResult.metadata.hasMultipleStops)
}
