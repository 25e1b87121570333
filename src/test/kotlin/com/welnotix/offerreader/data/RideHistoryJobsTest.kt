/*
 * Follows one ride through recording, decisions, payment, cancellation with a fee and a value
 * correction after its shift report is saved. The saved report is re-read after each change, and
 * each time it matches the ride's current state. The second test shows that the upload queue keeps
 * a ride that was edited between reading the pending rows and marking them synced.
 */
package com.welnotix.offerreader.data

import com.welnotix.offerreader.offerEvent
import com.welnotix.offerreader.resetAppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RideHistoryJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun freshProcess() = resetAppState()

    /**
     * single() fails the test if there is no report or more than one.
     */
    private fun report() = ShiftRepository.listReports(app).single()

    @Test
    fun aRideIsRecordedDecidedPaidCancelledAndCorrectedWhileItsShiftReportFollows() {
        val start = System.currentTimeMillis() - 60_000
        ShiftRepository.startShift(app, start)
        // The default offer from offerEvent is worth 18.5, as the report revenue below shows.
        val ride = RideHistoryRepository.recordOffer(app, offerEvent(timestampMs = start + 1_000))
        assertEquals("PENDENTE", ride.decision)
        // toggleDecision returns the resulting decision. Toggling the decision a ride already has
        // returns it to PENDENTE.
        assertEquals("ACEITA", RideHistoryRepository.toggleDecision(app, ride.id, "ACEITA"))
        ShiftRepository.endShiftAndSaveReport(app, start + 30_000)
        assertEquals(18.5, report().ridesRevenueBrl, 0.001)

        assertEquals("PENDENTE", RideHistoryRepository.toggleDecision(app, ride.id, "ACEITA"))
        assertEquals(0, report().acceptedCount)
        RideHistoryRepository.toggleDecision(app, ride.id, "ACEITA")
        assertEquals(1, report().acceptedCount)

        assertEquals(RidePaymentMethod.PIX, RideHistoryRepository.updatePaymentMethod(app, ride.id, "pix")!!.paymentMethod)
        // A first part of 20 exceeds the 18.5 ride, so the split is refused with null. A first
        // part of 10 leaves 8.5 for DINHEIRO.
        assertNull(RideHistoryRepository.updatePaymentSplit(app, ride.id, "PIX", 20.0, "DINHEIRO"))
        val split = RideHistoryRepository.updatePaymentSplit(app, ride.id, "PIX", 10.0, "DINHEIRO")!!
        assertEquals(RidePaymentMethod.MISTO, split.paymentMethod)
        assertEquals(8.5, split.splitSecondAmountBrl!!, 0.001)

        // Cancelling with a fee un-accepts the ride and stores the fee as an extra linked to it.
        // The saved report drops the ride and gains the 5.0.
        RideHistoryRepository.cancelRideWithFee(app, ride.id, 5.0)
        val fee = ExtraEarningsRepository.findCancellationFeeForRide(app, ride.id)!!
        assertEquals(5.0, fee.amountBrl, 0.001)
        assertEquals(0, report().acceptedCount)
        assertEquals(5.0, report().extraEarningsBrl, 0.001)
        // Accepting the ride again removes its cancellation fee, and the report's extras return to
        // 0.
        RideHistoryRepository.toggleDecision(app, ride.id, "ACEITA")
        assertNull(ExtraEarningsRepository.findCancellationFeeForRide(app, ride.id))
        assertEquals(0.0, report().extraEarningsBrl, 0.001)

        // Correcting the value keeps the first reading of 18.5 as the original. The report's
        // revenue moves to 25 and the stored ride shows 25 too.
        val corrected = RideHistoryRepository.updateOfferValueAndRecalculate(app, ride.id, 25.0)!!
        assertEquals(25.0, corrected.offerValue!!, 0.001)
        assertEquals(18.5, corrected.originalOfferValue!!, 0.001)
        assertEquals(25.0, report().ridesRevenueBrl, 0.001)
        assertEquals(25.0, RideHistoryRepository.findById(app, ride.id)!!.offerValue!!, 0.001)
    }

    @Test
    fun aRideChangedWhileItsUploadIsUnderWayStaysQueuedForTheNextOne() {
        val ride = RideHistoryRepository.recordOffer(app, offerEvent())
        val database = WelnoTixLocalDatabase.getInstance(app)
        val sent = database.getPendingRides()
        // The pause gives the edit a later millisecond than the snapshot, so marking the old
        // snapshot synced leaves the edited row pending.
        Thread.sleep(2)
        RideHistoryRepository.updateDecision(app, ride.id, "ACEITA")
        database.markRidesSynced(sent)
        assertEquals("ACEITA", database.getPendingRides().single().item.decision)
        database.markRidesSynced(database.getPendingRides())
        assertTrue(database.getPendingRides().isEmpty())
    }
}
