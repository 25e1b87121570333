/*
 * Splits a ride's fare between payment methods and totals accepted rides per method, with amounts
 * in reais rounded to cents. calculateSplit checks one two-method split. resolveRidePaymentParts
 * uses it to turn a history item into method-and-amount parts. summarizeAcceptedPayments and
 * formatRidePaymentBadge build on those parts, and the two breakdown formatters only render a
 * summary that is already built. No state is kept between calls, so the functions can be called in
 * any order.
 */
package com.welnotix.offerreader.data

import kotlin.math.roundToInt

object RidePaymentCalculator {

    /**
     * Rounds to cents through roundToInt, with ties going up: 10.456 becomes 1045.6, then 1046,
     * then 10.46. A NaN argument makes roundToInt throw.
     */
    private fun round2(v: Double): Double = (v * 100.0).roundToInt() / 100.0

    /**
     * Valida/corrige divisão entre 2 métodos.
     * Regras:
     * - método 1 e 2 precisam ser diferentes;
     * - valor do método 1 precisa ser > 0 e <= total;
     * - método 2 recebe o restante automaticamente (se restante > 0).
     */
    fun calculateSplit(
        totalBrl: Double,
        firstMethodRaw: String,
        firstAmountRaw: Double,
        secondMethodRaw: String
    ): PaymentSplitCalculation {
        val total = round2(totalBrl.coerceAtLeast(0.0))
        val first = RidePaymentMethod.normalizeSingle(firstMethodRaw)
        var second = RidePaymentMethod.normalizeSingle(secondMethodRaw)
        // Equal methods are forced apart: CARTAO with CARTAO gives PIX as the second method, and
        // PIX with PIX gives DINHEIRO. normalizeSingle maps MISTO and unknown names to APP, so two
        // such inputs also collide here.
        if (second == first) {
            second = if (first == RidePaymentMethod.PIX) RidePaymentMethod.DINHEIRO else RidePaymentMethod.PIX
        }

        // NaN is caught before round2, where roundToInt would throw, and an infinite amount is
        // also treated as zero.
        val firstAmount = if (firstAmountRaw.isNaN() || firstAmountRaw.isInfinite()) {
            0.0
        } else {
            round2(firstAmountRaw)
        }

        // With no usable total or first amount, the whole total goes to the second method and the
        // split is flagged invalid.
        if (total <= 0.0 || firstAmount <= 0.0) {
            return PaymentSplitCalculation(
                totalBrl = total,
                firstMethod = first,
                firstAmountBrl = 0.0,
                secondMethod = second,
                secondAmountBrl = total,
                isValidSplit = false
            )
        }

        // The 0.001 margin absorbs floating-point noise. A clear overshoot, such as 60.00 on a
        // 50.00 total, keeps the entered amount and sets exceedsTotal.
        if (firstAmount > total + 0.001) {
            return PaymentSplitCalculation(
                totalBrl = total,
                firstMethod = first,
                firstAmountBrl = firstAmount,
                secondMethod = second,
                secondAmountBrl = 0.0,
                exceedsTotal = true
            )
        }

        val secondAmount = round2((total - firstAmount).coerceAtLeast(0.0))
        // A remainder of at most 0.004 means the first method covers everything, for example 50.00
        // entered on a 50.00 total, so the first amount is reported as the exact total.
        if (secondAmount <= 0.004) {
            return PaymentSplitCalculation(
                totalBrl = total,
                firstMethod = first,
                firstAmountBrl = total,
                secondMethod = second,
                secondAmountBrl = 0.0,
                isFullFirstMethod = true
            )
        }

        // In the normal case, a total of 50.00 with 30.00 on the first method leaves 20.00 for the
        // second.
        return PaymentSplitCalculation(
            totalBrl = total,
            firstMethod = first,
            firstAmountBrl = firstAmount,
            secondMethod = second,
            secondAmountBrl = secondAmount,
            isValidSplit = true
        )
    }

    /**
     * Returns the (method, amount) pairs a ride was paid with, or an empty list when its offer
     * value is null, zero or negative. Missing split methods default to PIX first and DINHEIRO
     * second.
     */
    fun resolveRidePaymentParts(item: RideHistoryItem): List<Pair<String, Double>> {
        val totalBrl = round2((item.offerValue ?: 0.0).coerceAtLeast(0.0))
        if (totalBrl <= 0.0) return emptyList()

        val method = RidePaymentMethod.normalize(item.paymentMethod)
        if (method == RidePaymentMethod.MISTO && item.splitFirstAmountBrl != null) {
            val split = calculateSplit(
                totalBrl = totalBrl,
                firstMethodRaw = item.splitFirstMethod ?: RidePaymentMethod.PIX,
                firstAmountRaw = item.splitFirstAmountBrl,
                secondMethodRaw = item.splitSecondMethod ?: RidePaymentMethod.DINHEIRO
            )
            if (split.isValidSplit) {
                return listOf(
                    split.firstMethod to split.firstAmountBrl,
                    split.secondMethod to split.secondAmountBrl
                )
            }
            // A split that covers or exceeds the total is booked entirely on the first method.
            if (split.isFullFirstMethod || split.exceedsTotal) {
                return listOf(split.firstMethod to totalBrl)
            }
        }

        // Single methods and splits that fail validation end up here. normalizeSingle turns MISTO
        // into APP, so an invalid split is counted as an app payment.
        return listOf(RidePaymentMethod.normalizeSingle(method) to totalBrl)
    }

    /**
     * Only rides whose decision is ACEITA are summed. A valid split adds its parts to two methods
     * and raises both counts, so per-method counts can exceed the number of rides. mistoCount
     * counts rides with two or more parts.
     */
    fun summarizeAcceptedPayments(rides: List<RideHistoryItem>): PaymentBreakdownSummary {
        var app = 0.0
        var pix = 0.0
        var dinheiro = 0.0
        var cartao = 0.0
        var appCount = 0
        var pixCount = 0
        var dinheiroCount = 0
        var cartaoCount = 0
        var misto = 0

        rides.filter { it.decision == "ACEITA" }.forEach { ride ->
            val parts = resolveRidePaymentParts(ride)
            if (parts.size >= 2) misto++
            parts.forEach { (m, amt) ->
                when (m) {
                    RidePaymentMethod.PIX -> {
                        pix += amt
                        pixCount++
                    }
                    RidePaymentMethod.DINHEIRO -> {
                        dinheiro += amt
                        dinheiroCount++
                    }
                    RidePaymentMethod.CARTAO -> {
                        cartao += amt
                        cartaoCount++
                    }
                    else -> {
                        // Every part comes from normalizeSingle or calculateSplit, so only APP
                        // reaches this branch.
                        app += amt
                        appCount++
                    }
                }
            }
        }

        // Sums are rounded once here, not per ride.
        return PaymentBreakdownSummary(
            appBrl = round2(app),
            appCount = appCount,
            pixBrl = round2(pix),
            pixCount = pixCount,
            dinheiroBrl = round2(dinheiro),
            dinheiroCount = dinheiroCount,
            cartaoBrl = round2(cartao),
            cartaoCount = cartaoCount,
            splitRidesCount = misto
        )
    }

    /**
     * Only a split that resolves to two parts shows both amounts. A MISTO ride that falls back to
     * one part still shows the Dividido label and icon.
     */
    fun formatRidePaymentBadge(item: RideHistoryItem): String {
        val method = RidePaymentMethod.normalize(item.paymentMethod)
        if (method == RidePaymentMethod.MISTO) {
            val parts = resolveRidePaymentParts(item)
            if (parts.size == 2) {
                val (m1, v1) = parts[0]
                val (m2, v2) = parts[1]
                // String.format uses the default locale, and any dot is then swapped for a comma,
                // so 12.5 prints as R$ 12,50.
                val value1 = "R$ ${String.format("%.2f", v1).replace('.', ',')}"
                val value2 = "R$ ${String.format("%.2f", v2).replace('.', ',')}"
                return "${RidePaymentMethod.icon(m1)} ${RidePaymentMethod.label(m1)} $value1 + ${RidePaymentMethod.icon(m2)} ${RidePaymentMethod.label(m2)} $value2"
            }
        }
        return "${RidePaymentMethod.icon(method)} ${RidePaymentMethod.label(method)}"
    }

    fun formatBreakdownCompact(summary: PaymentBreakdownSummary, separator: String = "  •  "): String {
        // Each bucket from activeBuckets destructures into method, amount and count. This compact
        // form shows the icon, label and amount but leaves out the count.
        return summary.activeBuckets().joinToString(separator) { (method, amount, _) ->
            val value = "R$ ${String.format("%.2f", amount).replace('.', ',')}"
            "${RidePaymentMethod.icon(method)} ${RidePaymentMethod.label(method)}: $value"
        }
    }

    fun formatBreakdownPlain(summary: PaymentBreakdownSummary, separator: String = "  •  "): String {
        // The plain form drops the icon and appends the count, for example Pix: R$ 20,00 (3).
        return summary.activeBuckets().joinToString(separator) { (method, amount, count) ->
            val value = "R$ ${String.format("%.2f", amount).replace('.', ',')}"
            "${RidePaymentMethod.label(method)}: $value ($count)"
        }
    }
}
