/*
 * Pairs one parsed ride offer with the metadata collected while reading it.
 */
package com.welnotix.offerreader.core.model

data class OfferReadResult(
    val offer: RideOffer,
    val metadata: OfferExtractionMetadata
)
