/*
 * Outcome of one sync run: counts, message, and access-denied flag.
 */
package com.welnotix.offerreader.sync

data class SyncRunResult(
    val ok: Boolean,
    val pushedCount: Int = 0,
    val pulledCount: Int = 0,
    val message: String,
    val accessDenied: Boolean = false
)
