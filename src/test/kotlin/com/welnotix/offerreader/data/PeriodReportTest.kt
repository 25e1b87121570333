/*
 * Checks the pure calculators without Android. PeriodShiftReportCalculator turns shifts, rides,
 * extras and expenses into a period report with daily, weekday, time-slot, category and payment
 * breakdowns. ShiftMetricsCalculator picks the rides that belong to a closing shift, and
 * RidePaymentCalculator applies its split rules. Inputs come from the at, ride and shift helpers,
 * which work in local time, so the expected day keys hold in any time zone.
 */
package com.welnotix.offerreader.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class PeriodReportTest {
    /** Local time on Monday 14 or Tuesday 15 December 2026. */
    private fun at(day: Int, hour: Int) = Calendar.getInstance().apply { clear(); set(2026, Calendar.DECEMBER, day, hour, 0) }.timeInMillis

    /**
     * Every ride built here has 10 km of operational distance and 20 minutes, is classified VERDE,
     * and is accepted unless another decision is passed.
     */
    private fun ride(id: String, time: Long, value: Double, decision: String = "ACEITA", shiftId: String? = null) = RideHistoryItem(
        id = id, timestampMs = time, shiftId = shiftId, platform = "uber", category = "UberX", screenModelId = null,
        hasMultipleStops = false, offerValue = value, pickupDistanceKm = 2.0, tripDistanceKm = 8.0, operationalDistanceKm = 10.0,
        pickupTimeMinutes = 5, tripTimeMinutes = 15, totalTimeMinutes = 20, totalEstimatedCost = null, estimatedProfit = null,
        profitMarginPercent = null, grossEarningsPerKm = null, grossEarningsPerHour = null, netEarningsPerKm = null,
        netEarningsPerHour = null, passengerRating = null, origin = null, destination = null, classification = "VERDE", decision = decision,
    )

    /**
     * The report's total is rides plus extras. Active time equals the whole span, rejected and
     * pending counts are 0, and one extra is counted whenever extras are positive.
     */
    private fun shift(id: String, start: Long, hours: Int, km: Double, accepted: Int, rides: Double, extras: Double = 0.0) = ShiftReport(
        id, start, start + hours * 3_600_000L, hours * 3_600_000L, km, accepted, 0, 0, rides + extras, null, null,
        ridesRevenueBrl = rides, extraEarningsCount = if (extras > 0) 1 else 0, extraEarningsBrl = extras,
    )

    @Test
    fun aWeeklyReportOverTwoDaysOfRidesExtrasAndExpenses() {
        // A weekly range for Tuesday the 15th at 23:00 starts at midnight on the 9th, a seven-day
        // window that ends with the given day.
        val (from, to) = PeriodShiftReportCalculator.rangeForPreset(PeriodReportPreset.WEEKLY, at(15, 23))
        assertEquals(at(9, 0), from)
        // r3 is rejected and old falls on the 1st, outside the range, so neither adds ride
        // revenue.
        val rides = listOf(
            ride("r1", at(14, 9), 25.0).copy(paymentMethod = "PIX"),
            ride("r2", at(14, 10), 15.0),
            ride("r3", at(14, 11), 12.0, "RECUSADA"),
            ride("r4", at(15, 19), 30.0).copy(paymentMethod = "MISTO", splitFirstMethod = "PIX", splitFirstAmountBrl = 10.0, splitSecondMethod = "DINHEIRO", splitSecondAmountBrl = 20.0),
            ride("old", at(1, 9), 99.0),
        )
        val extras = listOf(ExtraEarning("e1", at(14, 11), category = "Gorjeta", amountBrl = 10.0), ExtraEarning("e2", at(15, 20), category = "Taxa de cancelamento", amountBrl = 5.0))
        val expenses = listOf(DriverExpense("x1", at(14, 12), category = "Combustível", amountBrl = 30.0))
        val shifts = listOf(shift("A", at(14, 8), 4, 50.0, 2, 40.0, 10.0), shift("B", at(15, 18), 3, 30.0, 1, 30.0, 5.0))

        // Accepted r1, r2 and r4 give 25 + 15 + 30 = 70, and extras add 15, so the total is 85.
        // Taking off 30 in expenses leaves 55. Over 80 km and 7 active hours the report gives
        // 85/80 = 1.06 per km and 85/7 = 12.14 per hour. Two active days give 42.5 per day, and 70
        // over 3 accepted rides is a 23.33 ticket.
        val report = PeriodShiftReportCalculator.buildPeriodReport(from, to, shifts, rides, extras, nowMs = at(15, 23), allExpenses = expenses)

        assertEquals(2, report.daysWithActivity)
        assertEquals(3, report.acceptedCount)
        assertEquals(1, report.rejectedCount)
        assertEquals(70.0, report.ridesRevenueBrl, 0.001)
        assertEquals(15.0, report.extraEarningsBrl, 0.001)
        assertEquals(5.0, report.cancellationFeesBrl, 0.001)
        assertEquals(85.0, report.totalRevenueBrl, 0.001)
        assertEquals(30.0, report.totalExpensesBrl, 0.001)
        assertEquals(55.0, report.realNetProfitBrl, 0.001)
        assertEquals(80.0, report.totalKmGps, 0.001)
        assertEquals(1.06, report.avgPerKm!!, 0.001)
        assertEquals(12.14, report.avgPerHour!!, 0.001)
        assertEquals(42.5, report.avgPerActiveDay!!, 0.001)
        assertEquals(23.33, report.avgTicketBrl!!, 0.001)

        // Monday has 40 in rides and 10 in extras, so 50 in total, 50 - 30 = 20 net, and 50/4 h =
        // 12.5 per hour. Tuesday has 30 + 5 = 35, with no expenses.
        val (monday, tuesday) = report.dailyRows
        assertEquals("2026-12-14", monday.dayKey)
        assertEquals(50.0, monday.totalRevenueBrl, 0.001)
        assertEquals(20.0, monday.netRealBrl, 0.001)
        assertEquals(12.5, monday.avgPerHour!!, 0.001)
        assertEquals(35.0, tuesday.netRealBrl, 0.001)

        // Weekday totals here hold ride revenue only: 25 + 15 on Monday and 30 on Tuesday, with
        // extras left out.
        assertEquals(listOf("Seg" to 40.0, "Ter" to 30.0), report.weekdayStats.map { it.shortLabel to it.totalRevenueBrl })
        // The 9:00 and 10:00 Monday rides share one slot. The 19:00 Tuesday ride sits in another,
        // and the rejected 11:00 ride adds no accepted ride.
        assertEquals(listOf(1 to 2, 3 to 1), report.timeSlotStats.map { it.slotIndex to it.acceptedRides })
        assertEquals(listOf("Gorjeta" to 10.0, "Taxa de cancelamento" to 5.0), report.extrasByCategory)
        val pay = report.paymentBreakdown
        // PIX is r1's 25 plus the split's 10 = 35. APP is r2's 15, since r2 has no method set.
        // DINHEIRO is the split's 20, and the rejected r3 counts nowhere.
        assertEquals(listOf(35.0, 15.0, 20.0), listOf(pay.pixBrl, pay.appBrl, pay.dinheiroBrl))
        assertEquals(1, pay.splitRidesCount)
    }

    @Test
    fun averagesNeedEnoughDistanceAndTimeAndLargerShiftFiguresWin() {
        // 0.04 km and 30 s of activity are too little for the per-km and per-hour averages.
        val tiny = shift("T", at(14, 8), 0, 0.04, 0, 0.0).copy(totalActiveMs = 30_000)
        // From and to are both midnight on the 14th, yet the 8:00 ride is inside, so the range
        // covers that whole day.
        val onlyTiny = PeriodShiftReportCalculator.buildPeriodReport(at(14, 0), at(14, 0), listOf(tiny), listOf(ride("r", at(14, 8), 10.0)), emptyList())
        assertNull(onlyTiny.avgPerKm)
        assertNull(onlyTiny.avgPerHour)
        // The saved shift holds more revenue and rides than the history: its figures are kept.
        val bigger = shift("S", at(14, 8), 2, 20.0, 3, 60.0)
        // The history holds one 20.0 ride, but the saved shift reports 3 rides and 60.0. The day
        // row takes the shift's figures.
        val day = PeriodShiftReportCalculator.buildPeriodReport(at(14, 0), at(14, 0), listOf(bigger), listOf(ride("r", at(14, 9), 20.0)), emptyList()).dailyRows.single()
        assertEquals(3, day.acceptedCount)
        assertEquals(60.0, day.ridesRevenueBrl, 0.001)
    }

    @Test
    fun closingShiftSelection() {
        // The shift ends at 18:00 on the 14th. The expected list below keeps the input order.
        val end = at(14, 18)
        val rides = listOf(
            ride("mine-early", at(13, 9), 1.0, shiftId = "S"),
            ride("other", at(14, 9), 1.0, shiftId = "saved"),
            ride("untagged", at(14, 9), 1.0),
            ride("unknown-tag", at(14, 10), 1.0, shiftId = "lost"),
            ride("at-end", end, 1.0),
            ride("after", end + 1, 1.0),
        )
        // Rides tagged with the closing shift are kept even before its start, such as mine-early
        // on the 13th. Rides tagged with another saved shift are dropped. Untagged rides, and
        // rides whose tag is not a saved shift, are kept when they fall inside the time range. The
        // end instant itself is included, and anything after it is not.
        val chosen = ShiftMetricsCalculator.selectRidesForClosingShift("S", at(14, 0), end, rides, setOf("saved")).map { it.id }
        assertEquals(listOf("mine-early", "untagged", "unknown-tag", "at-end"), chosen)
    }

    @Test
    fun paymentSplitRules() {
        // With 30 of 50 paid by PIX, the remaining 20 goes to DINHEIRO. Method names are matched
        // regardless of case.
        val normal = RidePaymentCalculator.calculateSplit(50.0, "pix", 30.0, "dinheiro")
        assertTrue(normal.isValidSplit)
        assertEquals(20.0, normal.secondAmountBrl, 0.001)
        // When the second method repeats the first, it is replaced. After PIX the replacement is
        // DINHEIRO, and after CARTAO it is PIX.
        assertEquals(RidePaymentMethod.DINHEIRO, RidePaymentCalculator.calculateSplit(50.0, "PIX", 10.0, "PIX").secondMethod)
        assertEquals(RidePaymentMethod.PIX, RidePaymentCalculator.calculateSplit(50.0, "CARTAO", 10.0, "cartao").secondMethod)
        assertTrue(RidePaymentCalculator.calculateSplit(50.0, "PIX", 60.0, "APP").exceedsTotal)
        // A first amount within a tiny margin of the total, here 0.001 short, counts as paying the
        // whole ride by the first method.
        assertTrue(RidePaymentCalculator.calculateSplit(50.0, "PIX", 49.999, "APP").isFullFirstMethod)
        // A NaN first amount makes the split invalid and leaves the full 50 as the second amount.
        val empty = RidePaymentCalculator.calculateSplit(50.0, "PIX", Double.NaN, "APP")
        assertFalse(empty.isValidSplit)
        assertEquals(50.0, empty.secondAmountBrl, 0.001)
    }
}
