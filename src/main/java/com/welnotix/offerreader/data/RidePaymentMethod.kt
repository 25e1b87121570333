/*
 * Maps free-form payment-method strings onto five fixed codes and derives display text from them.
 * normalize accepts all five codes, while normalizeSingle folds MISTO into APP. Every display
 * helper normalizes its input first, so raw or mixed-case strings are accepted, and null or
 * unknown values always become APP.
 */
package com.welnotix.offerreader.data

import java.util.Locale

object RidePaymentMethod {
    const val APP = "APP"
    const val PIX = "PIX"
    const val DINHEIRO = "DINHEIRO"
    const val CARTAO = "CARTAO"
    const val MISTO = "MISTO"

    val SINGLE_METHODS = listOf(APP, PIX, DINHEIRO, CARTAO)

    fun normalize(raw: String?): String {
        // Locale.ROOT keeps uppercasing independent of the device language.
        return when (raw?.trim()?.uppercase(Locale.ROOT)) {
            PIX -> PIX
            DINHEIRO -> DINHEIRO
            CARTAO -> CARTAO
            MISTO -> MISTO
            APP -> APP
            else -> APP
        }
    }

    /**
     * Unlike normalize, this also maps MISTO to APP.
     */
    fun normalizeSingle(raw: String?): String {
        return when (raw?.trim()?.uppercase(Locale.ROOT)) {
            PIX -> PIX
            DINHEIRO -> DINHEIRO
            CARTAO -> CARTAO
            else -> APP
        }
    }

    fun label(method: String?): String {
        return when (normalize(method)) {
            APP -> "App"
            PIX -> "Pix"
            DINHEIRO -> "Dinheiro"
            CARTAO -> "Cartão"
            MISTO -> "Dividido"
            else -> "App"
        }
    }

    fun shortLabel(method: String?): String {
        return when (normalize(method)) {
            APP -> "App"
            PIX -> "Pix"
            DINHEIRO -> "Din."
            CARTAO -> "Cart."
            MISTO -> "Div."
            else -> "App"
        }
    }

    fun icon(method: String?): String {
        return when (normalize(method)) {
            APP -> "📱"
            PIX -> "⚡"
            DINHEIRO -> "💵"
            CARTAO -> "💳"
            MISTO -> "➗"
            else -> "📱"
        }
    }

    /**
     * Cycles through APP, PIX, DINHEIRO and CARTAO, then back to APP. MISTO and unknown values
     * restart at APP.
     */
    fun nextSingleInCycle(current: String?): String {
        return when (normalize(current)) {
            APP -> PIX
            PIX -> DINHEIRO
            DINHEIRO -> CARTAO
            else -> APP
        }
    }
}
