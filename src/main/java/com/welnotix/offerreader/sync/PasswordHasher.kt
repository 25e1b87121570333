package com.welnotix.offerreader.sync

import android.util.Patterns

/**
 * Normalises and checks the e-mail and phone a driver types before login or register.
 */
object PasswordHasher {
    fun normalizeEmail(email: String): String = email.trim().lowercase()

    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /** Keeps the digits only: "(11) 98765-4321" gives "11987654321". */
    fun normalizePhone(phone: String): String = phone.filter { it.isDigit() }

    /** A Brazilian number with its area code (DDD): 10 or 11 digits. */
    fun isValidPhone(phone: String): Boolean = phone.length == 10 || phone.length == 11
}
