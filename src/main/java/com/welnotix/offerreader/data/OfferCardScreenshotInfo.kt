/*
 * Holds metadata for one saved screenshot: its URI, size and creation time.
 */
package com.welnotix.offerreader.data

data class OfferCardScreenshotInfo(
    val id: String,
    val displayName: String,
    val uriString: String,
    val sizeBytes: Long,
    val createdAtMs: Long
)
