package com.welnotix.offerreader.bridge

import android.content.Context
import android.graphics.BitmapFactory
import android.provider.Settings

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welnotix.offerreader.capture.ScreenCaptureService
import com.welnotix.offerreader.core.calculator.DriverFinancialConfig
import com.welnotix.offerreader.core.dynamic.DynamicScreenModel
import com.welnotix.offerreader.data.OverlaySettings
import com.welnotix.offerreader.data.WelnoTixPreferences
import com.welnotix.offerreader.engine.AnalyzedOfferEvent
import com.welnotix.offerreader.engine.OfferProcessingPipeline
import com.welnotix.offerreader.overlay.FloatingOverlayService

/**
 * Flutter tarafından çağrılan köprü katmanı.
 */
class FlutterOfferReaderBridge(private val context: Context) {

    private val prefs = WelnoTixPreferences(context)
    private val gson = Gson()

    /**
     * Copilot, overlay izni, ekran yakalama ve aktif dinamik model sayısı durumlarını döndürür.
     */
    fun getStatusMap(): Map<String, Any> {
        return mapOf(
            "copilot_enabled" to prefs.isCopilotEnabled(),
            "overlay_permission_granted" to Settings.canDrawOverlays(context),
            "screen_capture_active" to ScreenCaptureService.isRunning,
            "active_dynamic_models_count" to prefs.getDynamicModels().count { it.isActive }
        )
    }

    /**
     * Flutter Ayarlar ekranından kaydedilen finansal parametreleri JSON olarak alır ve kaydeder.
     */
    fun updateFinancialConfigJson(configJson: String): Boolean {
        // Malformed JSON throws here before anything is saved, so this method never returns false.
        val config = gson.fromJson(configJson, DriverFinancialConfig::class.java)
        prefs.saveFinancialConfig(config)
        return true
    }

    /**
     * Mevcut finansal ayarları JSON formatında Flutter'a döndürür.
     */
    fun getFinancialConfigJson(): String {
        return gson.toJson(prefs.getFinancialConfig())
    }

    /**
     * Flutter Ayarlar ekranından kaydedilen Overlay tercihlerini kaydeder.
     */
    fun updateOverlaySettingsJson(settingsJson: String): Boolean {
        val settings = gson.fromJson(settingsJson, OverlaySettings::class.java)
        prefs.saveOverlaySettings(settings)

        // Overlay servisini yeni ayarlara göre başlatır veya durdurur
        if (settings.enabled && Settings.canDrawOverlays(context)) {
            FloatingOverlayService.start(context)
        } else {
            FloatingOverlayService.stop(context)
        }
        return true
    }

    /**
     * Flutter'dan gelen dinamik ekran modellerini günceller ve aktif model sayısını döndürür.
     */
    fun syncDynamicModelsJson(modelsJson: String): Int {
        // TypeToken keeps the List element type; with a raw List class Gson would build maps
        // instead of DynamicScreenModel objects.
        val type = object : TypeToken<List<DynamicScreenModel>>() {}.type
        val models: List<DynamicScreenModel> = gson.fromJson(modelsJson, type)
        OfferProcessingPipeline.updateDynamicModels(context, models)
        // Counts from the incoming list, so the result reflects what Flutter sent.
        return models.count { it.isActive }
    }

    /**
     * Verilen görsel dosyası üzerinde test amaçlı analiz çalıştırır ve sonucu JSON olarak döndürür.
     */
    suspend fun runTestOnImagePath(imagePath: String): String? {
        // An unreadable file returns null before the try, so there is no bitmap to recycle.
        val bitmap = BitmapFactory.decodeFile(imagePath) ?: return null
        try {
            val result = OfferProcessingPipeline.processBitmap(
                context,
                bitmap,
                null,
                emptyList(),
                false
            )
            // A null pipeline result reaches Flutter as null, the same as an unreadable file.
            return result?.let { serializeEvent(it) }
        } finally {
            // Runs on success and on exception; the isRecycled guard skips a bitmap that is
            // already recycled.
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    /**
     * Analiz sonucunu Flutter tüketebileceği bir JSON map formatına sarar.
     */
    fun serializeEvent(event: AnalyzedOfferEvent): String {
        val payload = mapOf(
            "offer" to event.readResult.offer,
            "metadata" to event.readResult.metadata,
            "profitability" to event.profitability,
            "raw_ocr_text" to event.rawOcrText,
            "timestamp_ms" to event.timestampMs
        )
        return gson.toJson(payload)
    }

    companion object {
        /**
         * These must match the channel names used on the Flutter side.
         */
        const val METHOD_CHANNEL_NAME = "com.welnotix/offer_reader"
        const val EVENT_CHANNEL_NAME = "com.welnotix/offer_events"
    }
}
