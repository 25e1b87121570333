/*
 * Robolectric tests that drive TestModeActivity through its buttons: reading one bundled case,
 * running the whole batch, and picking a gallery image through an ACTION_GET_CONTENT result. Each
 * test checks the summary text, the JSON panel or the latest toast. App state is reset in an init
 * block placed before the activity property. Kotlin runs initialisers in declaration order, so the
 * reset happens before the activity is built.
 */
package com.welnotix.offerreader.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.welnotix.offerreader.awaitMain
import com.welnotix.offerreader.button
import com.welnotix.offerreader.caseFile
import com.welnotix.offerreader.readCase
import com.welnotix.offerreader.resetAppState
import com.welnotix.offerreader.summaryOf
import com.welnotix.offerreader.textAfter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TestModeActivityTest {
    init { resetAppState() }

    private val activity = Robolectric.buildActivity(TestModeActivity::class.java).setup().get()

    private fun button(text: String) = button(activity.window.decorView, text)

    private fun summary() = summaryOf(activity)

    @Test
    fun aBundledCaseShowsItsReadingAndProfitability() {
        readCase(activity, "uber_exclusivo_18_50.jpg")
        val summary = summary()
        assertTrue(summary, summary.contains("Plataforma: uber"))
        // The expected numbers are formatted with String.format in the JVM's default locale, not
        // written as literals.
        assertTrue(summary, summary.contains("Valor: R$ ${"%.2f".format(18.5)}"))
        // 9.0 km is the 1.8 km pickup plus the 7.2 km trip that the JSON shows below.
        assertTrue(summary, summary.contains("Distância total: ${"%.1f".format(9.0)} km | Tempo total: 19 min"))
        assertTrue(summary, summary.contains("CLASSIFICAÇÃO: VERDE"))
        val json = textAfter(activity.window.decorView, "JSON Padronizado")
        assertTrue(json, json.contains("\"offer_value\": 18.5"))
        assertTrue(json, json.contains("\"pickup_distance_km\": 1.8"))
        assertTrue(json, json.contains("\"trip_distance_km\": 7.2"))
    }

    @Test
    fun theBatchCountsTheValidatedCases() {
        button("Executar Lote Completo").performClick()
        // Waits until the batch has written its result line before checking the count.
        awaitMain { summary().contains("Validados com sucesso") }
        assertTrue(summary(), summary().contains("Validados com sucesso: 3 / 3"))
    }

    @Test
    fun aGalleryImageIsReadAndAnUnreadableOneIsRefused() {
        fun pick(file: File) {
            button("Carregar Imagem da Galeria").performClick()
            // The click must have started an activity for a result with GET_CONTENT. Returning
            // RESULT_OK with a file Uri plays the picker's part.
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        pick(caseFile(activity, "99pop_23_40.jpg"))
        awaitMain { summary().contains("CLASSIFICAÇÃO") }
        assertTrue(summary(), summary().contains("Plataforma: 99"))

        // Plain text under a .jpg name cannot be decoded, so the activity should refuse it with a
        // toast.
        pick(File(activity.cacheDir, "broken.jpg").apply { writeText("not an image") })
        // Waits for the toast to appear before reading its text.
        awaitMain { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Não foi possível ler a imagem.", ShadowToast.getTextOfLatestToast())
    }
}
