/*
 * Exercises the expense, extra-earning and shift repositories against a Robolectric application,
 * with resetAppState run before each test so that no rows or cached state carry over from an
 * earlier test. Each test adds, edits and deletes entries and then compares the day summaries that
 * the repositories compute. The shift test also follows live revenue as a shift is ended and then
 * reopened.
 */
package com.welnotix.offerreader.data

import com.welnotix.offerreader.offerEvent
import com.welnotix.offerreader.resetAppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LedgerJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun freshProcess() = resetAppState()

    @Test
    fun expensesAreAddedUpdatedDeletedAndSummedForTheDay() {
        // 50.456 plus 12.0 is 62.456. The summary compares equal to 62.46, so the day total comes
        // back rounded to two decimals.
        val fuel = ExpensesRepository.addExpense(app, 50.456, "Combustível", "posto")!!
        ExpensesRepository.addExpense(app, 12.0, "Alimentação")
        // A zero amount is refused with null and adds no row, which is why the count stays at 2.
        assertNull(ExpensesRepository.addExpense(app, 0.0, "Outra"))
        assertEquals(DailyExpenseSummary(2, 62.46), ExpensesRepository.getTodaySummary(app))

        assertEquals(40.0, ExpensesRepository.updateExpense(app, fuel.id, 40.0, "Combustível", "")!!.amountBrl, 0.001)
        // A null day key gives the same day as getTodaySummary. After the edit the total is 40 +
        // 12 = 52.
        assertEquals(DailyExpenseSummary(2, 52.0), ExpensesRepository.getSummaryForDayKey(app, null))
        assertEquals(true, ExpensesRepository.deleteExpense(app, fuel.id))
        // Deleting an id that has no row returns false rather than throwing.
        assertFalse(ExpensesRepository.deleteExpense(app, "missing"))
        assertEquals(DailyExpenseSummary(1, 12.0), ExpensesRepository.getTodaySummary(app))
    }

    @Test
    fun extraEarningsAreAddedUpdatedDeletedAndSummedForTheDay() {
        val tip = ExtraEarningsRepository.addExtra(app, 10.0, "Gorjeta")!!
        ExtraEarningsRepository.addExtra(app, 35.0, "Corrida particular", "vizinho")
        assertEquals(DailyExtraSummary(2, 45.0), ExtraEarningsRepository.getTodaySummary(app))

        ExtraEarningsRepository.updateExtra(app, tip.id, 15.0, "Gorjeta", "")
        // The two categories differ, so associate keeps both entries. The tip shows its edited
        // amount of 15.
        val byCategory = ExtraEarningsRepository.listForDayKey(app, null).associate { it.category to it.amountBrl }
        assertEquals(mapOf("Gorjeta" to 15.0, "Corrida particular" to 35.0), byCategory)
        ExtraEarningsRepository.deleteExtra(app, tip.id)
        assertEquals(DailyExtraSummary(1, 35.0), ExtraEarningsRepository.getSummaryForDayKey(app, null))
    }

    @Test
    fun liveShiftFiguresTodaysTotalAndAReopenedShift() {
        // The shift starts a minute in the past, so offers recorded now fall inside it.
        ShiftRepository.startShift(app, System.currentTimeMillis() - 60_000)
        val ride = RideHistoryRepository.recordOffer(app, offerEvent(20.0))
        RideHistoryRepository.updateDecision(app, ride.id, "ACEITA")
        // This second offer stays pending. Its 30.0 counts neither in live revenue nor in the day
        // summary: 20 accepted plus 7.5 extra gives 27.5.
        RideHistoryRepository.recordOffer(app, offerEvent(30.0))
        ExtraEarningsRepository.addExtra(app, 7.5, "Gorjeta")
        assertEquals(27.5, ShiftRepository.getCurrentShiftLiveRevenue(app), 0.001)
        assertEquals(DailyTotalRevenueSummary(1, 20.0, 1, 7.5), ShiftRepository.getTodayTotalRevenueSummary(app))
        assertEquals(27.5, ShiftRepository.getTodayTotalRevenueSummary(app).totalRevenueBrl, 0.001)

        val report = ShiftRepository.endShiftAndSaveReport(app)!!
        // Once the shift has ended, no shift is live and live revenue reads 0.
        assertEquals(0.0, ShiftRepository.getCurrentShiftLiveRevenue(app), 0.001)
        // Reopening turns the saved report back into the active shift under the same id and takes
        // it off the report list. Its revenue is live again, and a second reopen of that id finds
        // no report and returns null.
        val reopened = ShiftRepository.reopenShift(app, report.id)!!
        assertEquals(ShiftStatus.ACTIVE, reopened.status)
        assertEquals(report.id, reopened.shiftId)
        assertEquals(emptyList<ShiftReport>(), ShiftRepository.listReports(app))
        assertEquals(27.5, ShiftRepository.getCurrentShiftLiveRevenue(app), 0.001)
        assertNull(ShiftRepository.reopenShift(app, report.id))
    }
}
