package com.welnotix.offerreader.core.normalizer

import java.text.Normalizer
import kotlin.math.roundToInt

/**
 * Normalização compartilhada para parsing numérico BR, corrigindo confusões típicas de OCR (I→1, O→0).
 */
object BrazilianNumberNormalizer {

    private val whitespaceRegex = Regex("\\s+")
    /**
     * Strips leading bullets, dashes and stray o/O/0 only when a letter or digit follows, so a
     * line made only of such marks is left as is. A stray o/O/0 must stand apart, followed by
     * whitespace, so the first letter or digit of "Osasco" or "0800" is kept.
     */
    private val leadingNoiseRegex = Regex("^(?:[•·*#@\\-–—\\s]|[oO0](?=\\s))+(?=[A-Za-zÀ-ÿ0-9])")

    /** Confusão típica em dígitos + letras curtas dentro de token numérico */
    fun fixNumericHomoglyphs(numericToken: String): String {
        val sb = StringBuilder(numericToken.length)
        for (ch in numericToken) {
            when (ch) {
                'O', 'o' -> sb.append('0')
                'l', 'I', '!', '|' -> sb.append('1')
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    fun parseFlexibleDecimal(raw: String): Double? {
        // Homoglyphs are fixed before separators are read, so "l.5O0" becomes "1.500".
        var t = fixNumericHomoglyphs(raw.trim()).replace(" ", "")
        if (t.isEmpty()) return null
        val hasComma = t.contains(',')
        val hasDot = t.contains('.')
        if (hasComma && hasDot) {
            // With both separators, the later one is the decimal mark: "1.234,56" and "1,234.56"
            // both give 1234.56.
            t = if (t.lastIndexOf(',') > t.lastIndexOf('.')) {
                t.replace(".", "").replace(",", ".")
            } else {
                t.replace(",", "")
            }
        } else if (hasComma) {
            t = t.replace(",", ".")
        } else if (hasDot) {
            val parts = t.split('.')
            // A single dot with exactly three digits after it is read as thousands: "1.500" gives
            // 1500, "1.50" gives 1.5. "1.500.000" has three parts, stays as is and fails to parse.
            if (parts.size == 2 && parts[1].length == 3 && parts[0].length >= 1) {
                t = t.replace(".", "")
            }
        }
        return t.toDoubleOrNull()?.takeIf { it.isFinite() }
    }

    /** R$ / dígitos com vírgula decimal, duas casas */
    fun parseCurrencyBrl(raw: String): Double? {
        val moneyRegex = Regex("R\\$\\s*([0-9lI|Oo]+(?:[.,][0-9lI|Oo]{1,2})?)", RegexOption.IGNORE_CASE)
        val m = moneyRegex.find(raw) ?: return null
        val token = m.groupValues[1]
        // Rounds to cents, so "25,5" gives 25.5.
        return parseFlexibleDecimal(token)?.let { (it * 100).roundToInt() / 100.0 }
    }

    /** Distância convertida para km, arredondada a duas casas */
    fun parseDistanceKm(valueRaw: String, unitRaw: String): Double? {
        val num = parseFlexibleDecimal(valueRaw) ?: return null
        // Metres are converted before rounding: "850" m gives 0.85 km. An unknown unit gives null.
        return when (unitRaw.trim().lowercase()) {
            "km", "kms", "quilometros", "quilômetros" -> (num * 100).roundToInt() / 100.0
            "m", "mt", "mts", "metros" -> ((num / 1000.0) * 100).roundToInt() / 100.0
            else -> null
        }
    }

    fun parseDurationMinutes(hoursRaw: String?, minutesRaw: String?): Int? {
        val h = hoursRaw?.takeIf { it.isNotBlank() }?.let { fixNumericHomoglyphs(it).toIntOrNull() } ?: 0
        val m = minutesRaw?.takeIf { it.isNotBlank() }?.let { fixNumericHomoglyphs(it).toIntOrNull() }
        // Null only when both fields are missing or unparsable. An unparsable hour counts as 0:
        // "1" and "30" give 90.
        if (m == null && hoursRaw.isNullOrBlank()) return null
        val total = h * 60 + (m ?: 0)
        return total.takeIf { it >= 0 }
    }

    /**
     * Chave de string ASCII-friendly para regex / contains (drops acentos comuns BR)
     */
    fun foldAsciiLower(text: String): String {
        val stripped = Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        return stripped.lowercase().replace(whitespaceRegex, " ").trim()
    }

    fun joinAddressLines(lines: List<String>): String? {
        val cleaned = lines
            .map { it.trim().replace(whitespaceRegex, " ") }
            .filter { it.length >= 2 }
            .filterNot { isSingleArtifactToken(it) }
            .map { ln -> ln.replace(Regex("\\s+,"), ",") }
        // Null when every line was dropped as too short or as an artifact.
        if (cleaned.isEmpty()) return null
        val merged = cleaned.joinToString(" ").replace(whitespaceRegex, " ").trim()
        return merged.takeIf { it.length >= 3 }
    }

    fun stripLeadingBullet(text: String): String =
        text.trim().replace(leadingNoiseRegex, "").trim()

    fun isSingleArtifactToken(text: String): Boolean {
        val t = text.trim()
        if (t.length <= 1) return true
        // Tokens made only of marks such as "x", "--" or "..." are treated as OCR noise.
        return t.matches(Regex("^[xXoO0•·*\\-_.,:;]+$"))
    }
}
