package com.welnotix.offerreader.sync

/**
 * Outcome of login, register and account deletion. A blocked or expired account still logs in
 * (ok) and carries the access message and the support contact.
 */
data class AuthResult(
    val ok: Boolean,
    val message: String = "",
    val session: DriverAccountSession? = null,
    val access: AccessStatusSnapshot? = null,
    val supportWhatsapp: String? = null,
)
