/*
 * Decides whether a profitability result counts as a VIP offer under a VipAlertRule, and builds
 * short text for the result and for the rule. evaluate first rejects disabled rules, partial or
 * INCOMPLETO results, multi-stop offers when stops are not allowed, and rules with no positive
 * threshold. Only then does it compare gross per km and offer value with the thresholds.
 * formatRuleSummary uses the same positive-threshold test, so both functions agree on which
 * criteria are active.
 */
package com.welnotix.offerreader.core.calculator

import java.util.Locale

object VipOfferEvaluator {

    /**
     * Tolerance added to the measured value, so that 1.9999999 against a 2.0 threshold still
     * matches.
     */
    private const val EPS = 1e-6

    fun evaluate(
        profitability: ProfitabilityResult,
        rule: VipAlertRule,
        hasMultipleStops: Boolean = false,
        allowStops: Boolean = true
    ): VipOfferEvaluation {
        if (!rule.enabled) return VipOfferEvaluation(isVip = false)
        if (profitability.isPartialCalculation ||
            profitability.classification == ProfitabilityClassification.INCOMPLETO
        ) {
            return VipOfferEvaluation(isVip = false)
        }
        if (hasMultipleStops && !allowStops) {
            return VipOfferEvaluation(isVip = false)
        }

        val hasRateRule = rule.minGrossPerKm > 0.0
        val hasValueRule = rule.minOfferValueBrl > 0.0
        if (!hasRateRule && !hasValueRule) {
            return VipOfferEvaluation(isVip = false)
        }

        val grossPerKm = profitability.grossEarningsPerKm
        val offerValue = profitability.offerValue

        // A null measurement never matches, even when its rule is active.
        val matchedRate = hasRateRule && grossPerKm != null && grossPerKm + EPS >= rule.minGrossPerKm
        val matchedValue = hasValueRule && offerValue != null && offerValue + EPS >= rule.minOfferValueBrl

        // With both thresholds active, requireBothCriteria picks AND or OR. For example, 2.5/km
        // against 2.0 and 15 against 20 passes only in OR mode.
        val passed = when {
            hasRateRule && hasValueRule -> if (rule.requireBothCriteria) {
                matchedRate && matchedValue
            } else {
                matchedRate || matchedValue
            }
            hasRateRule -> matchedRate
            else -> matchedValue
        }

        // A failed result still reports which criteria matched, so partial matches stay visible.
        if (!passed) {
            return VipOfferEvaluation(isVip = false, matchedGrossPerKm = matchedRate, matchedOfferValue = matchedValue)
        }

        // Lists only the matched criteria, joined by a bullet; in OR mode just one may appear.
        val reason = buildString {
            if (matchedRate) {
                append("R$/km ${grossPerKm.formatBr()} ≥ ${rule.minGrossPerKm.formatBr()}")
            }
            if (matchedValue) {
                if (isNotEmpty()) append(" • ")
                append("R$ ${offerValue.formatBr()} ≥ ${rule.minOfferValueBrl.formatBr()}")
            }
        }

        return VipOfferEvaluation(
            isVip = true,
            matchedGrossPerKm = matchedRate,
            matchedOfferValue = matchedValue,
            reason = reason
        )
    }

    fun formatRuleSummary(rule: VipAlertRule): String {
        val hasRate = rule.minGrossPerKm > 0.0
        val hasValue = rule.minOfferValueBrl > 0.0
        if (!hasRate && !hasValue) return "Defina R$/km ou Valor mínimo"

        val parts = buildList {
            if (hasRate) add("R$ ${rule.minGrossPerKm.formatBr()}/km")
            if (hasValue) add("R$ ${rule.minOfferValueBrl.formatBr()}")
        }
        return when {
            // When both thresholds are present, parts holds the rate and then the value, so
            // indices 0 and 1 are fixed.
            hasRate && hasValue -> "≥ ${parts[0]} ${if (rule.requireBothCriteria) "e" else "ou"} ≥ ${parts[1]}"
            else -> "≥ ${parts[0]}"
        }
    }

    /**
     * Formats with two decimals under a US locale and then swaps the dot for a comma, so 2.5
     * becomes 2,50 and no thousands separator appears.
     */
    private fun Double.formatBr(): String = String.format(Locale.US, "%.2f", this).replace('.', ',')
}
