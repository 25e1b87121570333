/*
 * Holds voice output preferences as immutable Boolean flags: an enabled flag plus one flag per
 * offer figure that can be spoken. By default only classification, gross per km, gross per hour
 * and passenger rating are on; every other figure is off.
 */
package com.welnotix.offerreader.data

/**
 * As a data class, a single setting is changed through copy(), so copy(speakStops = true) returns
 * new settings with every other flag unchanged.
 */
data class VoiceSettings(
    val enabled:                  Boolean = true,
    val speakClassification:      Boolean = true,
    val speakGrossPerKm:          Boolean = true,
    val speakGrossPerHour:        Boolean = true,
    val speakPassengerRating:     Boolean = true,
    val speakOfferValue:          Boolean = false,
    val speakTotalDistance:       Boolean = false,
    val speakTotalTime:           Boolean = false,
    val speakEstimatedProfit:     Boolean = false,
    val speakProfitMarginPercent: Boolean = false,
    val speakNetPerKm:            Boolean = false,
    val speakNetPerHour:          Boolean = false,
    val speakEstimatedCost:       Boolean = false,
    val speakStops:               Boolean = false,
    val speakOrigin:              Boolean = false,
    val speakDestination:         Boolean = false,
)
