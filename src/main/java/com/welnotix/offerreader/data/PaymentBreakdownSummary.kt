/*
 * Adds up earnings by payment method (app, PIX, cash, card) with ride counts, and gives a rounded
 * total and the list of non-empty buckets for display.
 */
package com.welnotix.offerreader.data

import kotlin.math.roundToInt

data class PaymentBreakdownSummary(
    val appBrl: Double = 0.0,
    val appCount: Int = 0,
    val pixBrl: Double = 0.0,
    val pixCount: Int = 0,
    val dinheiroBrl: Double = 0.0,
    val dinheiroCount: Int = 0,
    val cartaoBrl: Double = 0.0,
    val cartaoCount: Int = 0,
    val splitRidesCount: Int = 0
) {
    /**
     * Rounds the sum to cents, so 0.1 + 0.2 gives 0.3 and not 0.30000000000000004.
     */
    val totalBrl: Double
        get() = ((appBrl + pixBrl + dinheiroBrl + cartaoBrl) * 100).roundToInt() / 100.0

    fun hasAnyAmount(): Boolean = totalBrl > 0.0

    fun hasNonAppPayments(): Boolean =
        pixBrl > 0.0 || dinheiroBrl > 0.0 || cartaoBrl > 0.0

    /**
     * A bucket is listed if it has money or rides, in a fixed order: APP, PIX, DINHEIRO, CARTAO.
     */
    fun activeBuckets(): List<Triple<String, Double, Int>> = buildList {
        if (appBrl > 0.0 || appCount > 0) add(Triple("APP", appBrl, appCount))
        if (pixBrl > 0.0 || pixCount > 0) add(Triple("PIX", pixBrl, pixCount))
        if (dinheiroBrl > 0.0 || dinheiroCount > 0) add(Triple("DINHEIRO", dinheiroBrl, dinheiroCount))
        if (cartaoBrl > 0.0 || cartaoCount > 0) add(Triple("CARTAO", cartaoBrl, cartaoCount))
    }
}
