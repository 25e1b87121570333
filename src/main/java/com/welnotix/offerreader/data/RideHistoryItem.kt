/*
 * Holds one ride offer as a single immutable record: the offer's raw figures, the costs and
 * earnings derived from them, the decision taken and how the fare was paid. As a data class it
 * gets value equality and copy(), so updating a field means building a new instance.
 */
package com.welnotix.offerreader.data

/**
 * The metric fields are nullable without defaults, so callers must still pass them, even as null;
 * only shiftId, originalOfferValue, fuelCost, passengerRatingsCount, decision, paymentMethod and
 * the split fields may be omitted.
 */
data class RideHistoryItem(
    val id: String,
    val timestampMs: Long,
    val shiftId: String? = null, // Vínculo com a jornada
    val platform: String,
    val category: String?,
    val screenModelId: String?,
    val hasMultipleStops: Boolean,
    val offerValue: Double?,
    val originalOfferValue: Double? = null, // Valor bruto original da oferta
    val pickupDistanceKm: Double?,
    val tripDistanceKm: Double?,
    val operationalDistanceKm: Double?,
    val pickupTimeMinutes: Int?,
    val tripTimeMinutes: Int?,
    val totalTimeMinutes: Int?,
    val fuelCost: Double? = null, // Custo de combustível desta corrida
    val totalEstimatedCost: Double?,
    val estimatedProfit: Double?,
    val profitMarginPercent: Int?,
    val grossEarningsPerKm: Double?,
    val grossEarningsPerHour: Double?,
    val netEarningsPerKm: Double?,
    val netEarningsPerHour: Double?,
    val passengerRating: Double?,
    val passengerRatingsCount: Int? = null, // Quantidade de avaliações do passageiro
    val origin: String?,
    val destination: String?,
    val classification: String,
    val decision: String = "PENDENTE", // Decisão sobre a oferta
    val paymentMethod: String = "APP", // Forma de pagamento
    val splitFirstMethod: String? = null, // Forma de pagamento da 1ª parte do split
    val splitFirstAmountBrl: Double? = null, // Valor em reais da 1ª parte do split
    val splitSecondMethod: String? = null, // Forma de pagamento da 2ª parte do split
    val splitSecondAmountBrl: Double? = null // Valor em reais da 2ª parte do split
)
