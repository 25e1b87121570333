/*
 * Describes one ride offer with its value, distances, times, places, confidence and status. Every
 * field except platform, confidence, status, currency and captureMethod is nullable and may be
 * absent.
 */
package com.welnotix.offerreader.core.model

import com.google.gson.annotations.SerializedName

/**
 * Gson reads and writes the SerializedName keys, so JSON uses snake_case names such as
 * offer_value, and renaming a property keeps its JSON key. currency defaults to BRL and
 * captureMethod defaults to ocr.
 */
data class RideOffer(
    @SerializedName("platform") val platform: String,
    @SerializedName("offer_value") val offerValue: Double?,
    @SerializedName("pickup_distance_km") val pickupDistanceKm: Double?,
    @SerializedName("trip_distance_km") val tripDistanceKm: Double?,
    @SerializedName("pickup_time_minutes") val pickupTimeMinutes: Int?,
    @SerializedName("trip_time_minutes") val tripTimeMinutes: Int?,
    @SerializedName("origin") val origin: String?,
    @SerializedName("destination") val destination: String?,
    @SerializedName("currency") val currency: String = "BRL",
    @SerializedName("confidence") val confidence: Double,
    @SerializedName("capture_method") val captureMethod: String = "ocr",
    @SerializedName("status") val status: String
)
