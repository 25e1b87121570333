/*
 * Turns session presence and the server's access snapshot into an AccessDecision with a gate mode,
 * days left, a support WhatsApp number and a user message. Checks run in a fixed order, and the
 * first match wins: no session, no snapshot, blocked, lifetime, unexpired, then expired as the
 * fallback. Status is compared after lowercasing and trimming.
 */
package com.welnotix.offerreader.sync

import kotlin.math.ceil

object AccessPolicyEvaluator {
  private const val MS_PER_DAY = 24.0 * 60.0 * 60.0 * 1000.0

  fun evaluate(
    hasSession: Boolean,
    snapshot: AccessStatusSnapshot?,
    nowMs: Long = System.currentTimeMillis(),
  ): AccessDecision {
    // Uses the default number when the snapshot is absent or its number is blank. Only the first
    // two decisions use this value directly.
    val wa = snapshot?.supportWhatsapp?.takeIf { it.isNotBlank() } ?: DEFAULT_SUPPORT_WHATSAPP
    if (!hasSession) {
      return AccessDecision(
        mode = AccessGateMode.NEEDS_AUTH,
        supportWhatsapp = wa,
        message = "Crie sua conta grátis (7 dias) ou faça login para usar o WelnoTix.",
      )
    }
    // With a session but no snapshot yet, access is allowed while validation runs, so the user is
    // not locked out before the server answers.
    if (snapshot == null) {
      return AccessDecision(
        mode = AccessGateMode.ALLOWED_ACTIVE,
        supportWhatsapp = wa,
        message = "Validando acesso no servidor...",
      )
    }
    val status = snapshot.status.lowercase().trim()
    val supportWa = snapshot.supportWhatsapp.ifBlank { wa }

    // Blocked status overrides every later check, even when allowed is true or the expiry is in
    // the future.
    if (status == "bloqueado") {
      return AccessDecision(
        mode = AccessGateMode.LOCKED_BLOCKED,
        daysRemaining = 0,
        supportWhatsapp = supportWa,
        message = snapshot.message.ifBlank {
          "Seu acesso foi suspenso pelo administrador. Fale no WhatsApp para regularizar."
        },
        expiresAtMs = snapshot.expiresAtMs,
      )
    }

    // Lifetime access requires status "ativo", isLifetime and allowed together, and the expiry is
    // never looked at.
    if (status == "ativo" && snapshot.isLifetime && snapshot.allowed) {
      return AccessDecision(
        mode = AccessGateMode.ALLOWED_ACTIVE,
        supportWhatsapp = supportWa,
        message = snapshot.message.ifBlank { "Acesso vitalício ativo" },
        isLifetime = true,
      )
    }

    val expiresMs = snapshot.expiresAtMs
    if (expiresMs != null && expiresMs > nowMs && snapshot.allowed) {
      // Partial days round up, with a minimum of 1. For example, 1.2 days left gives 2, and 30
      // minutes left gives 1.
      val days = ceil((expiresMs - nowMs) / MS_PER_DAY).toInt().coerceAtLeast(1)
      // Any other status with a future expiry, such as "trial", is treated as a trial.
      val isPaid = status == "ativo"
      if (isPaid) {
        val msg = if (days == 1) "Assinatura ativa (resta 1 dia)" else "Assinatura ativa (restam $days dias)"
        return AccessDecision(
          mode = AccessGateMode.ALLOWED_ACTIVE,
          daysRemaining = days,
          supportWhatsapp = supportWa,
          message = msg,
          expiresAtMs = expiresMs,
        )
      }
      return AccessDecision(
        mode = AccessGateMode.ALLOWED_TRIAL,
        daysRemaining = days,
        supportWhatsapp = supportWa,
        message = buildTrialBannerText(days),
        expiresAtMs = expiresMs,
      )
    }

    // Reached when the expiry is null, not after now, or allowed is false, including lifetime
    // snapshots that are not allowed.
    return AccessDecision(
      mode = AccessGateMode.LOCKED_EXPIRED,
      daysRemaining = 0,
      supportWhatsapp = supportWa,
      message = snapshot.message.ifBlank {
        "Seu período de teste de 7 dias / assinatura expirou. Toque abaixo para liberar seu acesso no WhatsApp."
      },
      expiresAtMs = expiresMs,
    )
  }

  fun buildTrialBannerText(daysRemaining: Int?): String {
    // Null, zero or negative values all produce the one-day wording.
    val days = daysRemaining ?: 1
    if (days <= 1) return "Período de teste: resta 1 dia"
    return "Período de teste: restam $days dias"
  }

  const val DEFAULT_SUPPORT_WHATSAPP = "5500000000000"
}
