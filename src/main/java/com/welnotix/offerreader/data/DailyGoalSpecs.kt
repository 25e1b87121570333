/*
 * Turns the day's revenue and the goal settings into progress figures, and builds the spoken
 * congratulation used when the goal is hit.
 */
package com.welnotix.offerreader.data

import kotlin.math.round

object DailyGoalSpecs {

    fun evaluate(settings: DailyGoalSettings, currentRevenueBrl: Double): DailyGoalProgress {
        // Targets below 1.0, zero included, become 1.0, so the division below never divides by
        // zero.
        val target = settings.targetAmountBrl.coerceAtLeast(1.0)
        val revenue = currentRevenueBrl.coerceAtLeast(0.0)
        // Truncates toward zero, e.g. 450 of 300 gives 150; progressPercentExact keeps 150 while
        // progressPercent is capped at 100.
        val progressPercent = ((revenue / target) * 100.0).toInt().coerceAtLeast(0)
        // Half a cent of tolerance so rounding noise still counts as reaching the goal
        val reached = revenue + 0.005 >= target
        // Only one of remaining and excess is nonzero, each rounded to cents, e.g. 250.004 of 300
        // leaves 50.0.
        val remaining = if (reached) 0.0 else ((target - revenue) * 100.0).let { round(it) / 100.0 }
        val excess = if (reached) ((revenue - target) * 100.0).let { round(it) / 100.0 } else 0.0
        return DailyGoalProgress(
            enabled = settings.enabled,
            targetAmountBrl = target,
            currentRevenueBrl = round(revenue * 100.0) / 100.0,
            percent = progressPercent,
            barPercent = progressPercent.coerceIn(0, 100),
            remainingBrl = remaining,
            exceededByBrl = excess,
            reached = reached
        )
    }

    fun buildGoalReachedSpeech(settings: DailyGoalSettings, currentRevenueBrl: Double): String {
        // kotlin.math.round sends halves to the even neighbour, so 300.5 is spoken as 300.
        val goal = round(settings.targetAmountBrl).toInt()
        val current = round(currentRevenueBrl).toInt()
        return "Parabéns! Você atingiu sua meta diária de $goal reais. Faturamento atual: $current reais."
    }
}
