/*
 * Holds the extra details gathered about an offer: screen model, category, per-km estimate shown
 * by the app, bonuses, passenger rating, stops, checksum result and validation warnings.
 */
package com.welnotix.offerreader.core.model

/**
 * Only screenModelId must be passed; every other field defaults to null, false, an empty list or
 * the built-in rule version string.
 */
data class OfferExtractionMetadata(
    val screenModelId: String?,
    val category: String? = null,
    val offerType: String? = null,
    val estimatedPerKmFromApp: Double? = null,
    val includedBonusBrl: Double? = null,
    val uberProBonusPercent: Int? = null,
    val passengerRating: Double? = null,
    val passengerRatingsCount: Int? = null,
    val isVerifiedPassenger: Boolean = false,
    val hasMultipleStops: Boolean = false,
    val checksumPassed: Boolean? = null,
    val requiresManualReview: Boolean = false,
    val validationWarnings: List<String> = emptyList(),
    val matchedRuleVersion: String = "builtin-1.0.0"
)
