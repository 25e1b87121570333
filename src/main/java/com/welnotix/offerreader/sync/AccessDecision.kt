/*
 * Carries an access verdict with optional days left, expiry time in milliseconds, and a lifetime
 * flag.
 */
package com.welnotix.offerreader.sync

data class AccessDecision(
    val mode: AccessGateMode,
    val daysRemaining: Int? = null,
    val message: String = "",
    val supportWhatsapp: String = "5500000000000",
    val expiresAtMs: Long? = null,
    val isLifetime: Boolean = false,
) {
    /**
     * True only for ALLOWED_ACTIVE and ALLOWED_TRIAL, so NEEDS_AUTH and both LOCKED modes deny
     * access.
     */
    val isAllowed: Boolean
        get() = mode == AccessGateMode.ALLOWED_ACTIVE || mode == AccessGateMode.ALLOWED_TRIAL
}
