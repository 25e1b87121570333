/*
 * Runs the real ML Kit OCR engine on sample screenshots and passes the recognized text to
 * OfferReaderRegistry. It checks the platform, value, distances and times read from Uber and 99
 * cards, and that a screen without an offer reads as null. One Uber result is also passed through
 * ProfitabilityCalculator with the default config.
 */
package com.welnotix.offerreader.ocr

import android.graphics.BitmapFactory
import com.welnotix.offerreader.awaitMain
import com.welnotix.offerreader.core.calculator.DriverFinancialConfig
import com.welnotix.offerreader.core.calculator.ProfitabilityCalculator
import com.welnotix.offerreader.core.calculator.ProfitabilityClassification
import com.welnotix.offerreader.core.model.OfferReadResult
import com.welnotix.offerreader.core.reader.OfferReaderRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class OfferCardReadingTest {

    private fun read(case: String): OfferReadResult? {
        val assets = RuntimeEnvironment.getApplication().assets
        // A sample is looked up on the test classpath first, with the application's assets as the
        // fallback.
        val stream = javaClass.getResourceAsStream("/test_offers/$case") ?: assets.open("test_offers/$case")
        val bitmap = stream.use { BitmapFactory.decodeStream(it) }
        val engine = MlKitOcrEngine()
        // recognize is a suspending call, so it runs on the IO dispatcher in a separate thread
        // while awaitMain waits until the future is done. get is only reached after that, so it
        // returns without blocking.
        val future = CompletableFuture.supplyAsync { runBlocking(Dispatchers.IO) { engine.recognize(bitmap) } }
        awaitMain { future.isDone }
        // The engine is closed before the result is read, and it is never reused between cases.
        engine.close()
        // Only the first element of the recognition result goes to the registry. A null return
        // means no reader accepted the text.
        return OfferReaderRegistry().readOffer(future.get().first)
    }

    @Test
    fun readsAnUberCardAndClassifiesIt() {
        val result = read("uber_exclusivo_18_50.jpg")!!
        val offer = result.offer
        assertEquals("uber", offer.platform)
        assertEquals("validated", offer.status)
        assertEquals(18.5, offer.offerValue!!, 0.001)
        assertEquals(1.8, offer.pickupDistanceKm!!, 0.001)
        assertEquals(7.2, offer.tripDistanceKm!!, 0.001)
        assertEquals(5, offer.pickupTimeMinutes)
        assertEquals(14, offer.tripTimeMinutes)
        assertEquals("UberX", result.metadata.category)

        // Operational distance is pickup plus trip, 1.8 + 7.2 = 9.0 km. Total time is 5 + 14 = 19
        // minutes, which classifies as VERDE under the default config.
        val profitability = ProfitabilityCalculator.calculate(result, DriverFinancialConfig())
        assertEquals(9.0, profitability.operationalDistanceKm!!, 0.001)
        assertEquals(19, profitability.totalTimeMinutes)
        assertEquals(ProfitabilityClassification.VERDE, profitability.classification)
    }

    @Test
    fun aPlainUberXCardWithoutItsPackageScoresEnoughToBeRead() {
        // Category (0.30) and two route lines (0.15) make the registry's 0.45, with no
        // "Exclusivo" tag and no per-km line.
        val offer = read("uberx_27_90.jpg")!!.offer
        assertEquals("uber", offer.platform)
        assertEquals(27.9, offer.offerValue!!, 0.001)
        assertEquals(11.4, offer.tripDistanceKm!!, 0.001)
    }

    @Test
    fun readsANinetyNineCard() {
        val offer = read("99pop_23_40.jpg")!!.offer
        assertEquals("99", offer.platform)
        assertEquals(23.4, offer.offerValue!!, 0.001)
        assertEquals(2.1, offer.pickupDistanceKm!!, 0.001)
        assertEquals(9.8, offer.tripDistanceKm!!, 0.001)
        assertEquals(6, offer.pickupTimeMinutes)
        assertEquals(22, offer.tripTimeMinutes)
    }

    @Test
    fun aScreenWithoutAnOfferReadsAsNone() {
        // A screen with no offer card gives null rather than a partly filled offer.
        assertNull(read("uber_sem_oferta.png"))
    }
}
