package com.welnotix.offerreader

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.welnotix.offerreader.core.calculator.DriverFinancialConfig
import com.welnotix.offerreader.core.calculator.ProfitabilityCalculator
import com.welnotix.offerreader.core.model.OfferExtractionMetadata
import com.welnotix.offerreader.core.model.OfferReadResult
import com.welnotix.offerreader.core.model.RideOffer
import com.welnotix.offerreader.data.ExpensesRepository
import com.welnotix.offerreader.data.ExtraEarningsRepository
import com.welnotix.offerreader.data.RideHistoryRepository
import com.welnotix.offerreader.data.ShiftRepository
import com.welnotix.offerreader.data.WelnoTixLocalDatabase
import com.welnotix.offerreader.data.WelnoTixPreferences
import com.welnotix.offerreader.engine.AnalyzedOfferEvent
import com.welnotix.offerreader.engine.OfferProcessingPipeline
import com.welnotix.offerreader.sync.CloudSyncPreferences
import com.welnotix.offerreader.ui.TestModeActivity
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Modifier

/** Turns the main looper until [done] holds: the OCR answers on the main thread, as ML Kit does. */
fun awaitMain(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** A bundled test case copied to a plain file, as a gallery or Flutter would hand it over. */
fun caseFile(context: Context, name: String): File =
    File(context.cacheDir, name).apply { context.assets.open("test_offers/$name").use { input -> outputStream().use { input.copyTo(it) } } }

/** A view and all the views below it. */
fun allViews(root: View): List<View> =
    if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else listOf(root)

/**
 * Robolectric gives each test a fresh app and data folder, but the app's singletons live on in the
 * JVM: their state (the open database, caches, the pipeline's last offer and open decision) is set
 * back to what a new process starts with. Every such field starts as null, zero or false.
 */
fun resetAppState() {
    listOf(
        WelnoTixLocalDatabase::class.java, RideHistoryRepository::class.java, ExtraEarningsRepository::class.java,
        ExpensesRepository::class.java, ShiftRepository::class.java, WelnoTixPreferences::class.java,
        CloudSyncPreferences::class.java, OfferProcessingPipeline::class.java,
    ).forEach { type ->
        type.declaredFields.filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }.forEach { field ->
            field.isAccessible = true
            (field.get(null) as? WelnoTixLocalDatabase)?.close()
            when (field.type) {
                java.lang.Long.TYPE -> field.setLong(null, 0L)
                java.lang.Integer.TYPE -> field.setInt(null, 0)
                java.lang.Double.TYPE -> field.setDouble(null, 0.0)
                java.lang.Boolean.TYPE -> field.setBoolean(null, false)
                else -> field.set(null, null)
            }
        }
    }
}

/** An analysed Uber offer of [value] over 1.8 + 7.2 km and 5 + 14 min, as the pipeline hands it to the history. */
fun offerEvent(value: Double = 18.5, timestampMs: Long = System.currentTimeMillis()): AnalyzedOfferEvent {
    val offer = RideOffer("uber", value, 1.8, 7.2, 5, 14, "Rua A", "Rua B", confidence = 0.95, status = "validated")
    val read = OfferReadResult(offer, OfferExtractionMetadata(screenModelId = "UBER_RADAR_MAP", category = "UberX"))
    return AnalyzedOfferEvent(read, ProfitabilityCalculator.calculate(read, DriverFinancialConfig()), null, timestampMs)
}

fun button(root: View, label: String): Button = allViews(root).filterIsInstance<Button>().first { it.text.startsWith(label) }

/** The text box that follows a section label of TestModeActivity. */
fun textAfter(root: View, label: String): String {
    val texts = allViews(root).filterIsInstance<TextView>().filter { it !is Button }
    return texts[texts.indexOfFirst { it.text.startsWith(label) } + 1].text.toString()
}

fun summaryOf(activity: TestModeActivity) = textAfter(activity.window.decorView, "Resultado da Interpretação")

/** Presses a bundled case's button in TestModeActivity and waits for its reading. */
fun readCase(activity: TestModeActivity, case: String) {
    button(activity.window.decorView, "Testar: $case").performClick()
    awaitMain { summaryOf(activity).let { it.contains("Caso: $case") && it.contains("CLASSIFICAÇÃO") } }
    shadowOf(Looper.getMainLooper()).idle()
}
