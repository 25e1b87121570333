/*
 * Value holder for one clip's details; durationMs defaults to 0 when omitted.
 */
package com.welnotix.offerreader.dashcam

data class DashcamClipInfo(
    val id: String,
    val displayName: String,
    val uriString: String,
    val sizeBytes: Long,
    val createdAtMs: Long,
    val durationMs: Long = 0L
)
