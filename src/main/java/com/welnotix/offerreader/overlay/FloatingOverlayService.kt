package com.welnotix.offerreader.overlay

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.welnotix.offerreader.audio.OfferVoiceAnnouncer
import com.welnotix.offerreader.core.calculator.ProfitabilityClassification
import com.welnotix.offerreader.core.calculator.VipOfferEvaluator
import com.welnotix.offerreader.data.OverlaySettings
import com.welnotix.offerreader.data.WelnoTixPreferences
import com.welnotix.offerreader.engine.AnalyzedOfferEvent
import com.welnotix.offerreader.engine.OfferProcessingPipeline
import java.util.Locale

/**
 * The floating card that shows each analysed offer over the driver's app, in its classification's
 * colour, with the fields OverlaySettings switches on, and speaks it through OfferVoiceAnnouncer.
 * Pipeline listeners run on its worker threads, so every view change is posted to the main thread.
 */
class FloatingOverlayService : Service() {

    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var windowManager: WindowManager
    private lateinit var prefs: WelnoTixPreferences
    private var announcer: OfferVoiceAnnouncer? = null
    private var card: LinearLayout? = null
    private var shownEvent: AnalyzedOfferEvent? = null

    private val offerListener: (AnalyzedOfferEvent) -> Unit = { event ->
        mainHandler.post {
            show(event)
            speak(event)
        }
    }
    private val dismissListener: () -> Unit = { mainHandler.post { hide() } }
    private val settingsListener: () -> Unit = { mainHandler.post(::followSettings) }
    private val autoHide = Runnable { hide() }
    private val warmUpTicker = object : Runnable {
        override fun run() {
            announcer?.keepWarmIfIdle()
            mainHandler.postDelayed(this, WARM_UP_TICK_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        prefs = WelnoTixPreferences(this)
        announcer = OfferVoiceAnnouncer(this)
        OfferProcessingPipeline.addListener(offerListener)
        OfferProcessingPipeline.addDismissListener(dismissListener)
        WelnoTixPreferences.addSettingsListener(settingsListener)
        mainHandler.postDelayed(warmUpTicker, WARM_UP_TICK_MS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!Settings.canDrawOverlays(this) || !prefs.getOverlaySettings().enabled) {
            stopSelf()
            return START_NOT_STICKY
        }
        OfferProcessingPipeline.latestEvent?.let(::show)
        return START_STICKY
    }

    private fun show(event: AnalyzedOfferEvent) {
        shownEvent = event
        val settings = prefs.getOverlaySettings()
        val classification = event.profitability.classification
        val textColor = if (classification == ProfitabilityClassification.AMARELO) Color.parseColor("#111827") else Color.WHITE
        val view = card ?: LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        view.removeAllViews()
        view.setBackgroundColor(colorFor(classification))
        val pad = dp(12)
        view.setPadding(pad, pad, pad, pad)
        cardLines(event, settings).forEachIndexed { index, line ->
            view.addView(TextView(this).apply {
                text = line
                setTextColor(textColor)
                textSize = if (index == 0) 18f else 15f
                if (index == 0) setTypeface(Typeface.DEFAULT_BOLD)
            })
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            y = dp(48)
            alpha = settings.opacity.coerceIn(0.1f, 1f)
        }
        if (card == null) windowManager.addView(view, params) else windowManager.updateViewLayout(view, params)
        card = view
        mainHandler.removeCallbacks(autoHide)
        if (settings.autoHideSeconds > 0) mainHandler.postDelayed(autoHide, settings.autoHideSeconds * 1000L)
    }

    /** A card on screen is redrawn with the new settings; switched off, the overlay stops. */
    private fun followSettings() {
        if (!prefs.getOverlaySettings().enabled) return stopSelf()
        if (card != null) shownEvent?.let(::show)
    }

    private fun cardLines(event: AnalyzedOfferEvent, settings: OverlaySettings): List<String> {
        val offer = event.readResult.offer
        val p = event.profitability
        return listOfNotNull(
            "${p.classification} · ${offer.platform.uppercase(Locale.ROOT)}",
            offer.offerValue.takeIf { settings.showOfferValue }?.let { "R$ ${brl(it)}" },
            p.grossEarningsPerKm.takeIf { settings.showGrossPerKm }?.let { "R$ ${brl(it)}/km" },
            p.grossEarningsPerHour.takeIf { settings.showGrossPerHour }?.let { "R$ ${brl(it)}/h" },
            event.readResult.metadata.passengerRating.takeIf { settings.showPassengerRating }?.let { "★ ${brl(it)}" },
            p.profitMarginPercent.takeIf { settings.showProfitMarginPercent }?.let { "Margem $it%" },
            p.totalEstimatedCost.takeIf { settings.showEstimatedCost }?.let { "Custo R$ ${brl(it)}" },
            p.estimatedProfit.takeIf { settings.showEstimatedProfit }?.let { "Lucro R$ ${brl(it)}" },
            p.netEarningsPerKm.takeIf { settings.showNetPerKm }?.let { "Líquido R$ ${brl(it)}/km" },
            p.netEarningsPerHour.takeIf { settings.showNetPerHour }?.let { "Líquido R$ ${brl(it)}/h" },
            listOfNotNull(offer.origin, offer.destination).takeIf { settings.showAddresses && it.isNotEmpty() }?.joinToString(" → "),
        )
    }

    private fun speak(event: AnalyzedOfferEvent) {
        val vip = prefs.getVipAlertSettings()
        val evaluation = VipOfferEvaluator.evaluate(event.profitability, vip.toRule(), event.readResult.metadata.hasMultipleStops)
        announcer?.announceOffer(event, isVip = evaluation.isVip, playVipChime = vip.playChime)
    }

    private fun hide() {
        mainHandler.removeCallbacks(autoHide)
        card?.let { runCatching { windowManager.removeView(it) } }
        card = null
    }

    private fun colorFor(classification: ProfitabilityClassification): Int = Color.parseColor(
        when (classification) {
            ProfitabilityClassification.VERDE -> "#15803D"
            ProfitabilityClassification.AMARELO -> "#FACC15"
            ProfitabilityClassification.VERMELHO -> "#B91C1C"
            ProfitabilityClassification.INCOMPLETO -> "#475569"
        }
    )

    private fun brl(value: Double): String = String.format(Locale.US, "%.2f", value).replace('.', ',')

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        OfferProcessingPipeline.removeListener(offerListener)
        OfferProcessingPipeline.removeDismissListener(dismissListener)
        WelnoTixPreferences.removeSettingsListener(settingsListener)
        mainHandler.removeCallbacks(warmUpTicker)
        hide()
        announcer?.shutdown()
        announcer = null
        super.onDestroy()
    }

    companion object {
        private const val WARM_UP_TICK_MS = 30_000L

        fun start(context: Context) {
            context.startService(Intent(context, FloatingOverlayService::class.java))
        }

        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, FloatingOverlayService::class.java)) }
        }
    }
}
