/*
 * Runs one shift from start to saved report with a pause, a meal break and one accepted ride, and
 * checks the stored report's times, counts and revenue. Along the way it starts the GPS service
 * that startShift launches and shows the service stopping itself when no driver is signed in.
 */
package com.welnotix.offerreader.data

import android.Manifest
import android.content.Intent
import com.welnotix.offerreader.location.ShiftLocationService
import com.welnotix.offerreader.offerEvent
import com.welnotix.offerreader.resetAppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShiftFlowTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun freshProcess() = resetAppState()

    @Test
    fun aShiftRunsFromStartToItsSavedReportAndTheLicenceGateStopsItsGps() {
        // The fine-location grant is in place before startShift, which the test then sees start
        // ShiftLocationService.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val minute = 60_000L
        // Starting two hours back keeps every event time, up to t0 + 100 minutes, in the past.
        val t0 = System.currentTimeMillis() - 120 * minute

        ShiftRepository.startShift(app, t0)
        val started: Intent = shadowOf(app).nextStartedService
        assertEquals(ShiftLocationService::class.java.name, started.component!!.className)
        // No driver is signed in, so the service's own access check stops it at once, after
        // entering the foreground as startForegroundService requires.
        val gps = Robolectric.buildService(ShiftLocationService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(shadowOf(gps).isStoppedBySelf)
        assertNotNull(shadowOf(gps).lastForegroundNotification)

        val ride = RideHistoryRepository.recordOffer(app, offerEvent(timestampMs = t0 + 10 * minute), "ride-1")
        assertTrue(RideHistoryRepository.updateDecision(app, ride.id, "ACEITA"))

        // Time is active for 0 to 30 minutes, paused for 30 to 40, on the meal break for 40 to 70
        // and active again for 70 to 100. That gives 60 active minutes and a 30-minute meal break.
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
        // The one accepted ride is the default 18.5 offer, and there are no extras.
        assertEquals(18.5, saved.totalRevenueBrl, 0.001)
        assertEquals(ShiftStatus.OFF, ShiftRepository.getActiveState(app).status)
    }
}
