package com.welnotix.offerreader.core.calculator

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so a missing key keeps its default. The min and target pairs feed
 * classifyMetric, which sorts each pair, so swapped values still work. With
 * useGrossForClassification true, the "net" thresholds are compared against gross amounts.
 */
data class DriverFinancialConfig(
    @SerializedName("vehicle_consumption_km_per_liter")
    val vehicleConsumptionKmPerLiter: Double = 10.0,
    @SerializedName("fuel_price_per_liter")
    val fuelPricePerLiter: Double = 6.0,
    @SerializedName("operational_cost_per_km")
    val operationalCostPerKm: Double = 0.25,
    @SerializedName("fixed_cost_per_trip")
    val fixedCostPerTrip: Double = 0.0,
    @SerializedName("target_net_per_km")
    val targetNetPerKm: Double = 1.80,
    @SerializedName("min_net_per_km")
    val minNetPerKm: Double = 1.30,
    @SerializedName("target_net_per_hour")
    val targetNetPerHour: Double = 45.0,
    @SerializedName("min_net_per_hour")
    val minNetPerHour: Double = 35.0,
    @SerializedName("min_net_profit_per_trip")
    val minNetProfitPerTrip: Double = 0.0,
    /**
     * Classificação passo a passo por **valor bruto** da oferta (R$) ÷ km e ÷ hora,
     * comparando com as mesmas faixas “mín / meta” configuradas. Padrão: true (oferta / km e oferta / hora).
     */
    @SerializedName("use_gross_for_classification")
    val useGrossForClassification: Boolean = true,
    @SerializedName("target_passenger_rating")
    val targetPassengerRating: Double = 4.85,
    @SerializedName("min_passenger_rating")
    val minPassengerRating: Double = 4.65,
    @SerializedName("allow_stops")
    val allowStops: Boolean = true
)
