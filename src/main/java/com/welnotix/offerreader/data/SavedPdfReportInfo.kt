/*
 * Holds the name, URI, size and creation time of a saved PDF report.
 */
package com.welnotix.offerreader.data

data class SavedPdfReportInfo(
    val id: String,
    val displayName: String,
    val uriString: String,
    val sizeBytes: Long,
    val createdAtMs: Long
)
