package com.welnotix.offerreader.sync

/**
 * The signed-in driver. Stored as Gson JSON in the cloud-sync preferences, so the field names are
 * the stored keys; every field has a default for Gson. A blank token counts as no session.
 */
data class DriverAccountSession(
    val driverId: String = "",
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val sessionToken: String = "",
)
