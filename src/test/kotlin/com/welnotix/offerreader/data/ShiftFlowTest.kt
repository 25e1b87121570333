package com.welnotix.offerreader.data

import android.Manifest
import android.content.Intent
import com.welnotix.offerreader.core.calculator.DriverFinancialConfig
import com.welnotix.offerreader.core.calculator.ProfitabilityCalculator
import com.welnotix.offerreader.core.model.OfferExtractionMetadata
import com.welnotix.offerreader.core.model.OfferReadResult
import com.welnotix.offerreader.core.model.RideOffer
import com.welnotix.offerreader.engine.AnalyzedOfferEvent
import com.welnotix.offerreader.location.ShiftLocationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShiftFlowTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aShiftRunsFromStartToItsSavedReportAndTheLicenceGateStopsItsGps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val minute = 60_000L
        val t0 = System.currentTimeMillis() - 120 * minute

        ShiftRepository.startShift(app, t0)
        val started: Intent = shadowOf(app).nextStartedService
        assertEquals(ShiftLocationService::class.java.name, started.component!!.className)
        // No driver is signed in, so the service's own access check stops it at once.
        val gps = Robolectric.buildService(ShiftLocationService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(shadowOf(gps).isStoppedBySelf)

        val offer = RideOffer("uber", 18.5, 1.8, 7.2, 5, 14, "Rua A", "Rua B", confidence = 0.95, status = "validated")
        val read = OfferReadResult(offer, OfferExtractionMetadata(screenModelId = "UBER_RADAR_MAP", category = "UberX"))
        val event = AnalyzedOfferEvent(read, ProfitabilityCalculator.calculate(read, DriverFinancialConfig()), null, t0 + 10 * minute)
        val ride = RideHistoryRepository.recordOffer(app, event, "ride-1")
        assertTrue(RideHistoryRepository.updateDecision(app, ride.id, "ACEITA"))

        ShiftRepository.pauseShift(app, t0 + 30 * minute)
        ShiftRepository.startMealBreak(app, t0 + 40 * minute)
        ShiftRepository.resumeShift(app, t0 + 70 * minute)
        val report = ShiftRepository.endShiftAndSaveReport(app, t0 + 100 * minute)!!

        val saved = WelnoTixLocalDatabase.getInstance(app).listActiveShiftReports().single { it.id == report.id }
        assertEquals(t0, saved.startedAtMs)
        assertEquals(t0 + 100 * minute, saved.endedAtMs)
        assertEquals(60 * minute, saved.totalActiveMs)
        assertEquals(30 * minute, saved.totalMealBreakMs)
        assertEquals(1, saved.acceptedCount)
        assertEquals(18.5, saved.totalRevenueBrl, 0.001)
        assertEquals(ShiftStatus.OFF, ShiftRepository.getActiveState(app).status)
    }
}
