package com.welnotix.offerreader.core.calculator

/**
 * Resultado do cálculo de custo operacional vs tempo e distância.
 * Inclui por quilômetro e por hora operacional total.
 */
data class ProfitabilityResult(
    val offerValue: Double?,              // valor bruto da oferta
    val operationalDistanceKm: Double?,   // distância operacional (km)
    val totalTimeMinutes: Int?,           // tempo total (minutos)
    val fuelCost: Double?,                // combustível estimado
    val operationalCost: Double?,         // custo operacional
    val totalEstimatedCost: Double?,      // custo total estimado
    val estimatedProfit: Double?,         // lucro estimado
    val profitMarginPercent: Int?,        // margem de lucro (%)
    val netEarningsPerKm: Double?,        // lucro líquido / km
    val netEarningsPerHour: Double?,      // lucro líquido / hora total
    val grossEarningsPerKm: Double?,      // valor bruto / km
    val grossEarningsPerHour: Double?,    // valor bruto / hora total
    val kmMetricClassification: ProfitabilityClassification,
    val hourMetricClassification: ProfitabilityClassification,
    val classification: ProfitabilityClassification,
    val isPartialCalculation: Boolean,
    val reason: String
)
