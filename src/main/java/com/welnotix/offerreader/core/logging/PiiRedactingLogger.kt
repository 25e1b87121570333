package com.welnotix.offerreader.core.logging

import com.welnotix.offerreader.core.model.OfferReadResult

/**
 * Logger técnico que evita explicitamente dados pessoais (PII), repassando
 * apenas campos seguros aos sinks registrados.
 */
object PiiRedactingLogger {

    data class TechnicalLogEntry(
        val timestampMs: Long,
        val level: String,
        val tag: String,
        val message: String,
        val fields: Map<String, String>
    )

    private val sinkListeners = mutableListOf<(TechnicalLogEntry) -> Unit>()

    fun addSink(listener: (TechnicalLogEntry) -> Unit) {
        sinkListeners += listener
    }

    fun clearSinks() {
        sinkListeners.clear()
    }

    /**
     * Registra métricas seguras de um resultado de leitura, sem jamais
     * incluir o texto bruto, endereços completos ou nomes reais.
     */
    fun logReadResult(
        tag: String,
        result: OfferReadResult,
        elapsedMs: Long
    ) {
        val offer = result.offer
        val metadata = result.metadata

        // Insertion order is kept, so sinks see the fields in this order. Value, distances, origin
        // and destination appear only as presence flags, never as their contents.
        val safeFields = linkedMapOf(
            "platform" to offer.platform,
            "model" to (metadata.screenModelId ?: "unknown"),
            "status" to offer.status,
            "confidence" to "%.2f".format(offer.confidence),
            "capture_method" to offer.captureMethod,
            "has_value" to (offer.offerValue != null).toString(),
            "has_pickup_km" to (offer.pickupDistanceKm != null).toString(),
            "has_trip_km" to (offer.tripDistanceKm != null).toString(),
            "has_origin" to (!offer.origin.isNullOrBlank()).toString(),
            "has_destination" to (!offer.destination.isNullOrBlank()).toString(),
            "checksum_passed" to (metadata.checksumPassed?.toString() ?: "n/a"),
            "warnings_count" to metadata.validationWarnings.size.toString(),
            "elapsed_ms" to elapsedMs.toString()
        )

        // These fields skip redactFreeText; they hold only the flags and metadata built above.
        emit(
            level = "INFO",
            tag = tag,
            message = "Leitura de oferta processada (PII omitido)",
            fields = safeFields
        )
    }

    /**
     * Registra eventos técnicos aplicando um redator defensivo sobre a
     * mensagem e os valores dos campos: números que lembrem CEP ou telefone
     * são mascarados.
     */
    fun logEvent(
        level: String,
        tag: String,
        message: String,
        safeFields: Map<String, String> = emptyMap()
    ) {
        emit(
            level = level,
            tag = tag,
            message = redactFreeText(message),
            fields = safeFields.mapValues { redactFreeText(it.value) }
        )
    }

    /**
     * Substitui sequências que tenham aparência de CEP (8 dígitos com ou
     * sem hífen) e de telefone brasileiro (10 ou 11 dígitos, com DDD) por
     * placeholders inertes.
     */
    fun redactFreeText(input: String): String {
        // CEP runs first, so "01310-100" becomes "[CEP_REDACTED]" before the phone pattern is
        // tried. An unhyphenated run of exactly 8 digits is also masked, since the word boundaries
        // stop it from matching inside longer digit runs.
        var redacted = input.replace(Regex("\\b\\d{5}-?\\d{3}\\b"), "[CEP_REDACTED]")
        redacted = redacted.replace(
            Regex("\\b(?:\\+?55\\s?)?\\(?\\d{2}\\)?\\s?9?\\d{4}-?\\d{4}\\b"),
            "[PHONE_REDACTED]"
        )
        return redacted
    }

    private fun emit(
        level: String,
        tag: String,
        message: String,
        fields: Map<String, String>
    ) {
        val entry = TechnicalLogEntry(
            timestampMs = System.currentTimeMillis(),
            level = level,
            tag = tag,
            message = message,
            fields = fields
        )
        // Sinks run on the calling thread in registration order. An exception thrown by one
        // reaches the caller and the later sinks are not called.
        sinkListeners.forEach { it.invoke(entry) }
    }
}
