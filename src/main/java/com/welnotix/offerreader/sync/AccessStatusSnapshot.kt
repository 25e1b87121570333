/*
 * Holds the server-reported access fields that AccessPolicyEvaluator reads, and by default
 * describes a disallowed trial with no expiry.
 */
package com.welnotix.offerreader.sync

data class AccessStatusSnapshot(
  val allowed: Boolean = false,
  val status: String = "trial",
  val isLifetime: Boolean = false,
  val expiresAtMs: Long? = null,
  val daysRemaining: Int? = null,
  val supportWhatsapp: String = AccessPolicyEvaluator.DEFAULT_SUPPORT_WHATSAPP,
  val message: String = "",
  val checkedAtMs: Long = System.currentTimeMillis(),
)
