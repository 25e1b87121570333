package com.welnotix.offerreader.sync

/**
 * Result of a settings backup; every field except ok and message has a default.
 */
data class SettingsBackupResult(
    val ok: Boolean,
    val updatedAtMs: Long = 0L,
    val hasSettings: Boolean = false,
    val message: String,
    val accessDenied: Boolean = false,
)
