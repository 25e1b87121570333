/*
 * Holds fixed string codes for an offer's read outcome, from validated to invalid.
 */
package com.welnotix.offerreader.core.model

object OfferStatus {
    const val VALIDATED = "validated"
    const val LOW_CONFIDENCE = "low_confidence"
    const val INCOMPLETE = "incomplete"
    const val INVALID = "invalid"
}
