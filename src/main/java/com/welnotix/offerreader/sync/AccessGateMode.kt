/*
 * Lists the five gate states, of which AccessDecision.isAllowed counts only the two ALLOWED values
 * as granting entry.
 */
package com.welnotix.offerreader.sync

enum class AccessGateMode {
    NEEDS_AUTH,
    ALLOWED_ACTIVE,
    ALLOWED_TRIAL,
    LOCKED_EXPIRED,
    LOCKED_BLOCKED,
}
