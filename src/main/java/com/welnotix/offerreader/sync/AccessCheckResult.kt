/*
 * Holds one access check's outcome: whether the server answered, whether the session was invalid,
 * the decision, and an optional snapshot and error text.
 */
package com.welnotix.offerreader.sync

data class AccessCheckResult(
    val reachedServer: Boolean,
    val sessionInvalid: Boolean = false,
    val decision: AccessDecision,
    val snapshot: AccessStatusSnapshot? = null,
    val errorMessage: String? = null,
)
