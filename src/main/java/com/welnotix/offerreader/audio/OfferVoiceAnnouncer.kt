/*
 * Turns analyzed ride offers and the driver's own notices into spoken Portuguese through the
 * platform TextToSpeech engine, with an optional short beep before VIP offers. Speech requested
 * before the engine finishes initializing is parked in a single slot and spoken once onInit
 * configures the engine. Offer announcements are deduplicated by a key of the offer's figures, and
 * the time of the last announcement also gates the idle warm-up. VIP speech is posted to the main
 * looper after a short lead, so the beep starts first, and any newer announcement cancels it. The
 * companion builds the phrase from the user's voice settings and formats money, ratings and
 * addresses for speech.
 */
package com.welnotix.offerreader.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import com.welnotix.offerreader.core.calculator.ProfitabilityClassification
import com.welnotix.offerreader.data.WelnoTixPreferences
import com.welnotix.offerreader.data.VoiceSettings
import com.welnotix.offerreader.engine.AnalyzedOfferEvent
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.roundToInt

class OfferVoiceAnnouncer(context: Context) : TextToSpeech.OnInitListener {

    /**
     * The application context is used so this long-lived object holds no reference to the caller's
     * activity or service.
     */
    private val appContext = context.applicationContext
    private val prefs = WelnoTixPreferences(appContext)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    /**
     * Set only after language, rate and audio attributes are applied in onInit, and cleared by
     * shutdown. While it is false, speech goes to pendingSpeech.
     */
    private var isReady = false
    /**
     * Holds one phrase, so each call made before the engine is ready replaces the previous one;
     * only the latest is spoken after init.
     */
    private var pendingSpeech: String? = null
    private var lastSpokenKey: String? = null
    /**
     * Written by announceOffer only. Notices do not update it, so they neither extend the dedupe
     * cooldown nor delay the warm-up.
     */
    private var lastSpokenAtMs = 0L
    private var lastWarmupAtMs = 0L

    /**
     * A single thread plays beeps one after another. Being a daemon, it does not keep the process
     * alive.
     */
    private val chimeExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "WelnoTixVipChime").apply { isDaemon = true }
    }

    /**
     * Lets a newer announcement, stopSpeaking or shutdown cancel a VIP phrase still waiting out
     * the beep lead.
     */
    private var pendingVipSpeechRunnable: Runnable? = null

    init {
        tts = TextToSpeech(appContext, this)
    }

    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            Log.w(TAG, "Falha ao inicializar TextToSpeech (status=$status)")
            return
        }

        val engine = tts ?: return
        // Brazilian Portuguese is tried first. If its data is missing or unsupported, the engine
        // falls back to the device locale.
        val result = engine.setLanguage(Locale("pt", "BR"))
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            engine.setLanguage(Locale.getDefault())
        }
        engine.setSpeechRate(1.18f)
        // Navigation-guidance usage marks the speech as driving assistance rather than media
        // playback.
        engine.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )

        // Set only after configuration, so a queued phrase is spoken with the final language and
        // rate. On a failed init it stays false and phrases remain parked.
        isReady = true
        val pending = pendingSpeech
        if (pending != null) {
            pendingSpeech = null
            speakRaw(pending)
        } else {
            // With nothing queued, a forced warm-up runs right after init.
            keepWarmIfIdle(force = true)
        }
    }

    /**
     * Plays a 1 ms silent utterance to keep the engine responsive. Without force, it runs at most
     * every 90 s and only if no offer was announced in the last 30 s. For example, with the last
     * warm-up at 0 s and the last offer at 80 s, a call at 95 s passes the interval check but is
     * skipped because 15 s < 30 s.
     */
    fun keepWarmIfIdle(force: Boolean = false) {
        if (!isReady) return
        val engine = tts ?: return
        val now = System.currentTimeMillis()
        val shouldRunWarmup = force || (now - lastWarmupAtMs) >= WARMUP_INTERVAL_MS
        if (!shouldRunWarmup) return
        if (!force && (now - lastSpokenAtMs) < 30_000L) return

        // A warm-up is never queued behind live speech. Errors from isSpeaking are treated as not
        // speaking.
        val speaking = runCatching { engine.isSpeaking }.getOrDefault(false)
        if (speaking) return

        // The timestamp is updated before playSilentUtterance, so a failing call still waits a
        // full interval before retrying.
        lastWarmupAtMs = now
        runCatching {
            engine.playSilentUtterance(1L, TextToSpeech.QUEUE_ADD, "welnotix_warmup_$now")
        }
    }

    fun announceOffer(
        event: AnalyzedOfferEvent,
        forceRepeat: Boolean = false,
        isVip: Boolean = false,
        playVipChime: Boolean = true
    ) {
        val voice = prefs.getVoiceSettings()
        // VIP offers are announced even when voice is disabled. buildSpokenPhrase then reduces
        // them to price and R$/km.
        if (!voice.enabled && !isVip) return

        val offer = event.readResult.offer
        // isVip is part of the key, so the same offer first heard as normal and then as VIP is
        // announced both times.
        val dedupeKey = buildString {
            append(offer.platform)
            append('|')
            append(offer.offerValue)
            append('|')
            append(offer.pickupDistanceKm)
            append('|')
            append(offer.tripDistanceKm)
            append('|')
            append(offer.pickupTimeMinutes)
            append('|')
            append(offer.tripTimeMinutes)
            append("|vip=")
            append(isVip)
        }

        val now = System.currentTimeMillis()
        // An identical key within 60 s is dropped unless forceRepeat is set. After 60 s, the same
        // offer is spoken again.
        if (!forceRepeat && dedupeKey == lastSpokenKey && now - lastSpokenAtMs < SAME_OFFER_COOLDOWN_MS) {
            return
        }

        // The key and time are recorded before the phrase is built, so a blank phrase still starts
        // the cooldown.
        lastSpokenKey = dedupeKey
        lastSpokenAtMs = now

        val phrase = buildSpokenPhrase(event, voice, isVip)
        if (phrase.isBlank()) return

        // Measures the delay since the event was produced. It is used only for the log line and
        // clamped at 0 against clock skew.
        val enqueueLag = (System.currentTimeMillis() - event.timestampMs).coerceAtLeast(0L)
        Log.i(
            TAG,
            "Anunciando (vip=$isVip, lag=${enqueueLag}ms, ready=$isReady): ${enabledFieldNames(voice)}"
        )

        // Cancela qualquer fala VIP anterior ainda pendente
        val previousPending = pendingVipSpeechRunnable
        if (previousPending != null) {
            mainHandler.removeCallbacks(previousPending)
        }
        // Every announcement, VIP or not, removes a still-pending VIP phrase, so an older offer is
        // never spoken after a newer one.
        pendingVipSpeechRunnable = null

        if (isVip && playVipChime) {
            playVipAlertChimeAsync()
            val runnable = Runnable {
                pendingVipSpeechRunnable = null
                dispatchSpeech(phrase)
            }
            pendingVipSpeechRunnable = runnable
            // The 180 ms delay lets the 190 ms beep begin before speech, which partly overlaps its
            // tail.
            mainHandler.postDelayed(runnable, VIP_CHIME_LEAD_MS)
        } else {
            dispatchSpeech(phrase)
        }
    }

    /** Aviso curto do próprio motorista. */
    fun announceNotice(phrase: String, playChime: Boolean = true) {
        val text = phrase.trim()
        if (text.isEmpty()) return
        Log.i(TAG, "Anunciando aviso do motorista (ready=$isReady): $text")
        if (playChime) {
            playVipAlertChimeAsync()
            mainHandler.postDelayed(
                {
                    // Readiness is checked when the delayed block runs, not when the notice was
                    // requested.
                    if (isReady) {
                        val params = Bundle().apply {
                            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f)
                        }
                        tts?.speak(
                            text,
                            TextToSpeech.QUEUE_ADD,
                            params,
                            "welnotix_notice_${System.currentTimeMillis()}"
                        )
                    } else {
                        pendingSpeech = text
                    }
                },
                VIP_CHIME_LEAD_MS
            )
            return
        }
        if (isReady) {
            val params = Bundle().apply {
                putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f)
            }
            tts?.speak(
                text,
                TextToSpeech.QUEUE_ADD,
                params,
                "welnotix_notice_${System.currentTimeMillis()}"
            )
        } else {
            pendingSpeech = text
        }
    }

    /**
     * Shared by the immediate and delayed offer paths. When not ready, the phrase replaces
     * whatever was pending.
     */
    private fun dispatchSpeech(phrase: String) {
        if (isReady) {
            speakRaw(phrase)
        } else {
            pendingSpeech = phrase
        }
    }

    /** Toca o alerta sonoro VIP fora da thread principal. */
    private fun playVipAlertChimeAsync() {
        // The outer runCatching absorbs the rejection thrown when execute is called after
        // shutdownNow.
        runCatching {
            chimeExecutor.execute {
                var generator: ToneGenerator? = null
                runCatching {
                    // Volume 95 on a 0–100 scale. The 240 ms sleep outlasts the 190 ms tone, so
                    // release does not cut it short.
                    generator = ToneGenerator(AudioManager.STREAM_MUSIC, 95)
                    generator?.startTone(ToneGenerator.TONE_PROP_BEEP2, 190)
                    Thread.sleep(240)
                }
                runCatching { generator?.release() }
            }
        }
    }

    fun stopSpeaking() {
        // Stops current and queued speech, but a phrase already in pendingSpeech stays and is
        // spoken if onInit runs later.
        pendingVipSpeechRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingVipSpeechRunnable = null
        tts?.stop()
    }

    /**
     * Order matters: the pending VIP runnable is removed first, so it cannot reach a stopped
     * engine. Clearing isReady makes later speech calls park their text and keepWarmIfIdle return
     * early.
     */
    fun shutdown() {
        pendingVipSpeechRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingVipSpeechRunnable = null
        tts?.stop()
        tts?.shutdown()
        tts = null
        isReady = false
        runCatching { chimeExecutor.shutdownNow() }
    }

    private fun speakRaw(phrase: String) {
        val params = Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f)
        }
        // QUEUE_FLUSH makes a new offer interrupt anything being said, including notices and
        // warm-ups. The timestamp gives each utterance a distinct id.
        tts?.speak(phrase, TextToSpeech.QUEUE_FLUSH, params, "welnotix_offer_${System.currentTimeMillis()}")
    }

    fun resetLastSpoken() {
    }

    companion object {
        private const val TAG = "WelnoTixVoice"
        private const val SAME_OFFER_COOLDOWN_MS = 60_000L
        private const val VIP_CHIME_LEAD_MS = 180L
        private const val WARMUP_INTERVAL_MS = 90_000L

        /**
         * Always starts with a lead phrase. A VIP lead overrides the classification, and
         * INCOMPLETO is spoken like AMARELO. Enabled details follow in a fixed order, joined by
         * commas. For example, a green offer of 25.50 at 1.80 per km yields "Aceitar corrida. 25 e
         * 50, 1 e 80 por quilômetro".
         */
        fun buildSpokenPhrase(
            event: AnalyzedOfferEvent,
            voice: VoiceSettings,
            isVip: Boolean = false
        ): String {
            val offer = event.readResult.offer
            val profitability = event.profitability
            val metadata = event.readResult.metadata

            val leadPhrase = when {
                isVip -> "Corrida VIP! Aceitar agora"
                else -> when (profitability.classification) {
                    ProfitabilityClassification.VERDE -> "Aceitar corrida"
                    ProfitabilityClassification.AMARELO, ProfitabilityClassification.INCOMPLETO -> "Analisar corrida"
                    ProfitabilityClassification.VERMELHO -> "Não aceitar corrida"
                }
            }

            var phrase = leadPhrase
            // Multiple stops are always announced here, whatever the speakStops setting.
            if (metadata.hasMultipleStops) {
                phrase += ". Corrida com parada"
            }

            // VIP com voz desativada: apenas preço + R$/km
            if (isVip && !voice.enabled) {
                val vipDetails = mutableListOf<String>()
                profitability.offerValue?.let { value ->
                    vipDetails.add(formatBrlSpoken(value))
                }
                profitability.grossEarningsPerKm?.let { value ->
                    vipDetails.add("${formatBrlSpoken(value)} por quilômetro")
                }
                if (vipDetails.isNotEmpty()) {
                    phrase += ". ${vipDetails.joinToString(", ")}"
                }
                return phrase
            }

            // VIP offers always include the price, even if the user turned it off.
            val speakOfferValue = voice.speakOfferValue || isVip
            val details = mutableListOf<String>()

            if (speakOfferValue) {
                profitability.offerValue?.let { value ->
                    details.add(formatBrlSpoken(value))
                }
            }

            if (voice.speakGrossPerKm) {
                profitability.grossEarningsPerKm?.let { value ->
                    details.add("${formatBrlSpoken(value)} por quilômetro")
                }
            }

            if (voice.speakGrossPerHour) {
                profitability.grossEarningsPerHour?.let { value ->
                    details.add("${formatBrlSpoken(value)} por hora")
                }
            }

            if (voice.speakPassengerRating) {
                metadata.passengerRating?.let { rating ->
                    details.add("nota ${formatRatingSpoken(rating)}")
                }
            }

            if (voice.speakTotalDistance) {
                // The one-decimal value is forced to a decimal comma whatever the default locale.
                // For example, 12.34 becomes "12,3 quilômetros".
                profitability.operationalDistanceKm?.let { km ->
                    details.add("${String.format("%.1f", km).replace('.', ',')} quilômetros")
                }
            }

            if (voice.speakTotalTime) {
                profitability.totalTimeMinutes?.let { minutes ->
                    details.add("$minutes minutos")
                }
            }

            if (voice.speakEstimatedProfit) {
                profitability.estimatedProfit?.let { profit ->
                    details.add("lucro ${formatBrlSpoken(profit)}")
                }
            }

            if (voice.speakProfitMarginPercent) {
                profitability.profitMarginPercent?.let { margin ->
                    details.add("margem $margin por cento")
                }
            }

            if (voice.speakNetPerKm) {
                profitability.netEarningsPerKm?.let { value ->
                    details.add("líquido ${formatBrlSpoken(value)} por quilômetro")
                }
            }

            if (voice.speakNetPerHour) {
                profitability.netEarningsPerHour?.let { value ->
                    details.add("líquido ${formatBrlSpoken(value)} por hora")
                }
            }

            if (voice.speakEstimatedCost) {
                profitability.totalEstimatedCost?.let { cost ->
                    details.add("custo ${formatBrlSpoken(cost)}")
                }
            }

            // The stop line is spoken only as "sem parada", since the multiple-stop case is
            // already in the lead.
            if (voice.speakStops && !metadata.hasMultipleStops) {
                details.add("sem parada")
            }

            if (voice.speakOrigin) {
                offer.origin?.let { origin ->
                    val cleaned = cleanAddressForSpeech(origin)
                    if (cleaned.isNotEmpty()) {
                        details.add(cleaned)
                    }
                }
            }

            if (voice.speakDestination) {
                offer.destination?.let { destination ->
                    val cleaned = cleanAddressForSpeech(destination)
                    if (cleaned.isNotEmpty()) {
                        details.add(cleaned)
                    }
                }
            }

            if (details.isNotEmpty()) {
                phrase += ". ${details.joinToString(", ")}"
            }

            return phrase
        }

        /** Remove marcadores de UI e deixa o endereço legível na voz do app. */
        fun cleanAddressForSpeech(raw: String): String {
            var text = raw.trim()
            text = text.replace(Regex("^[•▪·\\-–—*#@|.:;\\s]+"), "")
            text = text.replace(Regex("(?i)^(?:destino|origem|embarque|desembarque|endere[çc]o)\\s*[:\\-]?\\s*"), "")
            text = text.replace(Regex("(?i)^(?:viagem\\s+de\\s+)?\\d+\\s*min(?:utos?)?\\s*\\([^)]*\\)\\s*"), "")
            text = text.replace(Regex("\\b\\d{5}-?\\d{3}\\b"), "")
            text = text.replace(Regex("(?i),?\\s*\\bbrasil\\b"), "")
            // Because of (?i), any two-letter word after a hyphen is removed, not only uppercase
            // state codes.
            text = text.replace(Regex("(?i)\\s*-\\s*[A-Z]{2}\\b"), "")
            text = text.replace(Regex("(?i)\\bR\\.\\s*"), "Rua ")
            text = text.replace(Regex("(?i)\\bAv\\.?\\s+"), "Avenida ")
            text = text.replace(Regex("(?i)\\bAl\\.\\s*"), "Alameda ")
            text = text.replace(Regex("(?i)\\bRod\\.\\s*"), "Rodovia ")
            text = text.replace(Regex("(?i)\\bP[çc]a\\.?\\s+"), "Praça ")
            text = text.replace(Regex("(?i)\\bTv\\.\\s*"), "Travessa ")
            text = text.replace(Regex("(?i)\\bDr\\.\\s*"), "Doutor ")
            text = text.replace(Regex("(?i)\\bProf\\.\\s*"), "Professor ")

            // Deduplication ignores case, and empty pieces left by removed parts are dropped
            // before the three-part limit.
            return text.split(",")
                .map { part -> part.trim().replace(Regex("\\s+"), " ") }
                .filter { it.isNotEmpty() }
                .distinctBy { it.lowercase(Locale.ROOT) }
                .take(3)
                .joinToString(", ")
                .trim()
        }

        /**
         * Used only for the announcement log line, listing which settings are on.
         */
        private fun enabledFieldNames(v: VoiceSettings): List<String> {
            val names = mutableListOf<String>()
            if (v.speakClassification) names.add("classificacao")
            if (v.speakOfferValue) names.add("valor")
            if (v.speakGrossPerKm) names.add("r\$/km")
            if (v.speakGrossPerHour) names.add("r\$/h")
            if (v.speakPassengerRating) names.add("nota")
            if (v.speakTotalDistance) names.add("distancia")
            if (v.speakTotalTime) names.add("tempo")
            if (v.speakEstimatedProfit) names.add("lucro")
            if (v.speakProfitMarginPercent) names.add("margem%")
            if (v.speakNetPerKm) names.add("liq/km")
            if (v.speakNetPerHour) names.add("liq/h")
            if (v.speakEstimatedCost) names.add("custo")
            if (v.speakStops) names.add("parada")
            if (v.speakOrigin) names.add("origem")
            if (v.speakDestination) names.add("destino")
            return names
        }

        /**
         * Splits the value into reais and rounded centavos. 23.0 gives "23 reais", 0.5 gives "50
         * centavos", 12.05 gives "12 e zero 5", and -3.4 gives "menos 3 e 40".
         */
        private fun formatBrlSpoken(value: Double): String {
            val negative = value < 0
            val abs = abs(value)
            // Rounding the whole amount to centavos first carries 12.996 over to 13 reais.
            val totalCentavos = (abs * 100).roundToInt()
            val reais = totalCentavos / 100
            val centavos = totalCentavos % 100
            val prefix = if (negative) "menos " else ""
            return when {
                centavos == 0 -> "$prefix$reais reais"
                reais == 0 -> "$prefix$centavos centavos"
                centavos < 10 -> "$prefix$reais e zero $centavos"
                else -> "$prefix$reais e $centavos"
            }
        }

        /**
         * Reads two decimal places after "vírgula". 4.95 gives "4 vírgula 95", 4.05 gives "4
         * vírgula zero 5", and 5.0 gives "5".
         */
        private fun formatRatingSpoken(rating: Double): String {
            val inteiro = rating.toInt()
            val dec = ((rating - inteiro) * 100).roundToInt()
            return when {
                dec == 0 -> "$inteiro"
                dec < 10 -> "$inteiro vírgula zero $dec"
                else -> "$inteiro vírgula $dec"
            }
        }
    }
}
