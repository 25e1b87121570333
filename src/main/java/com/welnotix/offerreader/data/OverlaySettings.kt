/*
 * Holds the overlay's display options as one immutable value; by default the overlay and bubble
 * are on, and four of the ten show flags are on.
 */
package com.welnotix.offerreader.data

/**
 * Changes go through copy(). The bubble's opacity is an Int percent (default 55), while the
 * overlay's opacity is a Float (default 0.96).
 */
data class OverlaySettings(
    val enabled: Boolean = true,
    val bubbleEnabled: Boolean = true,
    val bubbleOpacityPercent: Int = 55,
    val autoEnableBubbleOnShift: Boolean = true,
    val opacity: Float = 0.96f,
    val autoHideSeconds: Int = 15,
    val showGrossPerKm: Boolean = true,
    val showGrossPerHour: Boolean = true,
    val showPassengerRating: Boolean = true,
    val showProfitMarginPercent: Boolean = true,
    val showOfferValue: Boolean = false,
    val showEstimatedCost: Boolean = false,
    val showEstimatedProfit: Boolean = false,
    val showNetPerKm: Boolean = false,
    val showNetPerHour: Boolean = false,
    val showAddresses: Boolean = false
)
