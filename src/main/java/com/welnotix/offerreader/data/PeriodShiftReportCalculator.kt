/*
 * Builds a multi-day earnings report for a driver from saved shift reports, ride history, extra
 * earnings and expenses, and can fold in a shift that is still running. The requested range is
 * widened to whole local days by dayStartMs and dayEndMs. Every source is then bucketed under a
 * yyyy-MM-dd key, so each calendar day can weigh shift-level totals against item-level totals.
 * Per-day rows are summed into period totals, while accepted rides alone feed the weekday and
 * time-slot breakdowns through aggregateRideBucket. Money and distance values pass through round2
 * at each step, so every total is a sum of already rounded figures.
 */
package com.welnotix.offerreader.data

import com.welnotix.offerreader.core.calculator.DriverFinancialConfig
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Holds no state: every call creates its own Calendar and SimpleDateFormat instances, so no
 * formatter is shared between calls.
 */
object PeriodShiftReportCalculator {

    /**
     * Returns midnight of the local day that contains the timestamp, in the default time zone used
     * by Calendar.getInstance.
     */
    fun dayStartMs(timestampMs: Long): Long = Calendar.getInstance().apply {
        timeInMillis = timestampMs
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Returns the last millisecond (23:59:59.999) of the local day, so an inclusive range from
     * dayStartMs covers the whole day.
     */
    fun dayEndMs(timestampMs: Long): Long = Calendar.getInstance().apply {
        timeInMillis = timestampMs
        set(Calendar.HOUR_OF_DAY, 23)
        set(Calendar.MINUTE, 59)
        set(Calendar.SECOND, 59)
        set(Calendar.MILLISECOND, 999)
    }.timeInMillis

    /**
     * Returns an inclusive range that ends at the close of today; the day offsets count today
     * itself, so WEEKLY subtracting 6 days spans 7 days.
     */
    fun rangeForPreset(
        preset: PeriodReportPreset,
        nowMs: Long = System.currentTimeMillis()
    ): Pair<Long, Long> {
        val end = dayEndMs(nowMs)
        val start = Calendar.getInstance().apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // Offsets are applied after the time is cleared, so start is always a midnight. If
            // today is the 30th, LAST_30_DAYS starts at midnight on the 1st. THIS_MONTH jumps to
            // the 1st, and CUSTOM gets the same 7-day default as WEEKLY.
            when (preset) {
                PeriodReportPreset.WEEKLY -> add(Calendar.DAY_OF_YEAR, -6)
                PeriodReportPreset.THIS_MONTH -> set(Calendar.DAY_OF_MONTH, 1)
                PeriodReportPreset.LAST_30_DAYS -> add(Calendar.DAY_OF_YEAR, -29)
                PeriodReportPreset.LAST_60_DAYS -> add(Calendar.DAY_OF_YEAR, -59)
                PeriodReportPreset.LAST_90_DAYS -> add(Calendar.DAY_OF_YEAR, -89)
                PeriodReportPreset.CUSTOM -> add(Calendar.DAY_OF_YEAR, -6)
            }
        }.timeInMillis
        return start to end
    }

    /**
     * Covers the inclusive days between the two dates, given in either order. nowMs serves as the
     * end of the live shift and as the generation timestamp.
     */
    fun buildPeriodReport(
        startDateMs: Long,
        endDateMs: Long,
        savedReports: List<ShiftReport>,
        allRides: List<RideHistoryItem>,
        allExtras: List<ExtraEarning>,
        activeShift: ActiveShiftState? = null,
        includeActiveShift: Boolean = true,
        financialConfig: DriverFinancialConfig = DriverFinancialConfig(),
        driverName: String? = null,
        nowMs: Long = System.currentTimeMillis(),
        allExpenses: List<DriverExpense> = emptyList()
    ): PeriodShiftReportSummary {
        // minOf and maxOf accept reversed arguments, and both ends are then widened to full days.
        val fromMs = dayStartMs(minOf(startDateMs, endDateMs))
        val toMs = dayEndMs(maxOf(startDateMs, endDateMs))
        // dateFmt keys are zero-padded, so sorting them as strings sorts them by date, which
        // allDays relies on; labelFmt produces the day/month/year labels.
        val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val labelFmt = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))

        // A saved shift qualifies when its start or its end falls inside the range, so a shift
        // crossing a range edge is kept whole.
        val shiftsInRange = savedReports
            .filter { report -> report.startedAtMs in fromMs..toMs || report.endedAtMs in fromMs..toMs }
        // Only the first element of the consolidation result is used. It is sorted by start time
        // before the live shift is appended.
        var shifts = ShiftMetricsCalculator.consolidateOverlappingShifts(shiftsInRange).first
            .sortedBy { it.startedAtMs }
            .toMutableList()
        var activeShiftIncluded = false

        // Items are filtered by their own timestamps, independent of which shift they belong to.
        val ridesInRange = allRides.filter { it.timestampMs in fromMs..toMs }
        val extrasInRange = allExtras.filter { it.timestampMs in fromMs..toMs }
        val expensesInRange = allExpenses.filter { it.timestampMs in fromMs..toMs }

        // The live shift is considered only when the caller asks for it and its status is not OFF.
        if (includeActiveShift && activeShift != null && activeShift.status != ShiftStatus.OFF) {
            // A missing or non-positive start time is treated as starting now, and a missing id
            // gets a fixed placeholder so the duplicate check below always has a value.
            val liveStart = activeShift.startedAtMs.takeIf { it > 0L } ?: nowMs
            val liveId = activeShift.shiftId ?: "active_shift_live"
            // The live shift is skipped when a saved shift with the same id survived
            // consolidation, which prevents counting it twice.
            val overlapsReport = shifts.any { it.id == liveId }
            // The live shift is included when either its start or the current moment lies within
            // the range.
            if (!overlapsReport && (liveStart in fromMs..toMs || nowMs in fromMs..toMs)) {
                // The selectors receive the ids of all saved reports together with a window
                // running from midnight of the live start day to now.
                val savedIds = savedReports.map { it.id }.toSet()
                val liveDayStart = dayStartMs(liveStart)
                val rides = ShiftMetricsCalculator.selectRidesForClosingShift(
                    liveId,
                    liveDayStart,
                    nowMs,
                    allRides,
                    savedIds
                )
                val extras = ShiftMetricsCalculator.selectExtrasForClosingShift(
                    liveId,
                    liveDayStart,
                    nowMs,
                    allExtras,
                    savedIds
                )
                val expenses = ShiftMetricsCalculator.selectExpensesForClosingShift(
                    liveId,
                    liveDayStart,
                    nowMs,
                    allExpenses,
                    savedIds
                )
                // The copy carries the resolved id into the built report.
                val liveReport = ShiftMetricsCalculator.buildReport(
                    activeShift.copy(shiftId = liveId),
                    rides,
                    nowMs,
                    extras,
                    expenses
                )
                // Appended after sorting, so the live shift sits last in shifts whatever its start
                // time.
                shifts.add(liveReport)
                activeShiftIncluded = true
            }
        }

        // Shifts are keyed by their start day only, so a shift running past midnight counts
        // entirely toward the day it began.
        val shiftsByDay = shifts.groupBy { dateFmt.format(Date(it.startedAtMs)) }
        val ridesByDay = ridesInRange.groupBy { dateFmt.format(Date(it.timestampMs)) }
        val extrasByDay = extrasInRange.groupBy { dateFmt.format(Date(it.timestampMs)) }
        val expensesByDay = expensesInRange.groupBy { dateFmt.format(Date(it.timestampMs)) }
        // Takes the union of the day keys from all four sources; lexical order equals date order
        // for these keys.
        val allDays = (shiftsByDay.keys + ridesByDay.keys + extrasByDay.keys + expensesByDay.keys).sorted()

        val daysWithData = mutableListOf<PeriodDayRow>()
        var totalRejected = 0
        var totalCancelled = 0
        var totalExtrasCount = 0
        var totalCancelFeeCount = 0
        var totalExpensesCount = 0
        var totalAccepted = 0
        var totalActiveMs = 0L
        var totalMealMs = 0L
        var totalKm = 0.0
        var totalRideRevenue = 0.0
        var totalExtras = 0.0
        var totalCancelFee = 0.0
        var totalExpenses = 0.0

        allDays.forEach { dayKey ->
            val dayShifts = shiftsByDay[dayKey].orEmpty()
            val dayRides = ridesByDay[dayKey].orEmpty()
            val dayExtras = extrasByDay[dayKey].orEmpty()
            val dayExpenses = expensesByDay[dayKey].orEmpty()

            // Negative durations and distances stored in a shift are clamped to zero instead of
            // being subtracted.
            val dayActiveMs = dayShifts.sumOf { it.totalActiveMs.coerceAtLeast(0L) }
            val dayMealMs = dayShifts.sumOf { it.totalMealBreakMs.coerceAtLeast(0L) }
            val dayKm = round2(dayShifts.sumOf { it.totalKmGps.coerceAtLeast(0.0) })
            // Decisions are matched as exact strings; any other decision value is ignored by all
            // three counts.
            val acceptedRides = dayRides.filter { it.decision == "ACEITA" }
            val rejectedFromRides = dayRides.count { it.decision == "RECUSADA" }
            val cancelledCount = dayRides.count { it.decision == "CANCELADA" }
            val ridesRevenueFromOffers = round2(acceptedRides.sumOf { it.offerValue ?: 0.0 })
            var ridesRevenue = round2(dayShifts.sumOf { it.ridesRevenueBrl })
            var rejectedCount = dayShifts.sumOf { it.rejectedCount }
            val acceptedCount: Int
            // Ride figures come from the shifts only when shift revenue exceeds the accepted offer
            // sum by more than one cent and the history holds fewer accepted rides than the shifts
            // report. Otherwise the history wins. Example: shifts report 120.00 over 5 rides while
            // history has 3 accepted rides summing 80.00, so 120.00, 5 accepted and the shifts'
            // rejected count are used.
            if (ridesRevenue > ridesRevenueFromOffers + 0.01 && acceptedRides.size < dayShifts.sumOf { it.acceptedCount }) {
                acceptedCount = dayShifts.sumOf { it.acceptedCount }
                rejectedCount = dayShifts.sumOf { it.rejectedCount }
            } else {
                acceptedCount = acceptedRides.size
                rejectedCount = rejectedFromRides
                ridesRevenue = ridesRevenueFromOffers
            }
            // Cancellation fees are the day's extras whose category matches regardless of case.
            // They are already inside extras, so they are never added to gross a second time.
            val dayCancelFeeRide = dayExtras.filter {
                it.category.equals("Taxa de cancelamento", ignoreCase = true)
            }
            val extrasFromEarnings = round2(dayExtras.sumOf { it.amountBrl })
            var extras = round2(dayShifts.sumOf { it.extraEarningsBrl })
            var extraCount = dayShifts.sumOf { it.extraEarningsCount }
            // Same rule as the ride figures: shift extras replace item extras only when larger by
            // more than a cent while the items number fewer than the shifts' count.
            if (!(extras > extrasFromEarnings + 0.01 && dayExtras.size < dayShifts.sumOf { it.extraEarningsCount })) {
                extras = extrasFromEarnings
                extraCount = dayExtras.size
            }
            val cancelFee = round2(dayCancelFeeRide.sumOf { it.amountBrl })
            val cancelFeeCount = dayCancelFeeRide.size
            val dayGross = round2(ridesRevenue + extras)
            val expensesFromItems = round2(dayExpenses.sumOf { it.amountBrl })
            var dayExpenseBrl = round2(dayShifts.sumOf { it.expensesBrl })
            var expenseCount = dayShifts.sumOf { it.expensesCount }
            // Expenses are reconciled the same way, and the amount and the count always come from
            // the same source.
            if (!(dayExpenseBrl > expensesFromItems + 0.01 && dayExpenses.size < dayShifts.sumOf { it.expensesCount })) {
                dayExpenseBrl = expensesFromItems
                expenseCount = dayExpenses.size
            }
            // Net is gross minus expenses and may be negative.
            val dayNet = round2(dayGross - dayExpenseBrl)

            // A day gets a row only if it has a shift or a nonzero accepted, extra, cancelled or
            // expense count. A day with only rejected rides is dropped, and its rejected count
            // never reaches the totals.
            if (dayShifts.isNotEmpty() ||
                acceptedCount != 0 ||
                extraCount != 0 ||
                cancelledCount != 0 ||
                expenseCount != 0
            ) {
                // The per-km average needs at least 0.05 km and the hourly average needs at least
                // one minute of active time; below those thresholds the value is null, avoiding
                // huge ratios from tiny denominators.
                val avgPerKmDay = if (dayKm >= 0.05) round2(dayGross / dayKm) else null
                val dayHours = dayActiveMs / 3_600_000.0
                val avgPerHourDay = if (dayHours >= 1.0 / 60.0) round2(dayGross / dayHours) else null
                // The label date comes from the first available item of the day, so the label
                // always shows the same day as dayKey; fromMs is only a last resort.
                val dayDate = dayShifts.firstOrNull()?.startedAtMs
                    ?: dayRides.firstOrNull()?.timestampMs
                    ?: dayExtras.firstOrNull()?.timestampMs
                    ?: dayExpenses.firstOrNull()?.timestampMs
                    ?: fromMs

                daysWithData.add(
                    PeriodDayRow(
                        dayKey = dayKey,
                        displayDate = labelFmt.format(Date(dayDate)),
                        shiftsCount = dayShifts.size,
                        activeMs = dayActiveMs,
                        mealBreakMs = dayMealMs,
                        kmGps = dayKm,
                        acceptedCount = acceptedCount,
                        rejectedCount = rejectedCount,
                        canceledCount = cancelledCount,
                        ridesRevenueBrl = ridesRevenue,
                        extrasRevenueBrl = extras,
                        cancellationFeesBrl = cancelFee,
                        totalRevenueBrl = dayGross,
                        expensesBrl = dayExpenseBrl,
                        netRealBrl = dayNet,
                        avgPerKm = avgPerKmDay,
                        avgPerHour = avgPerHourDay
                    )
                )

                // Money and km totals are rounded again after each addition, so the period totals
                // equal the sum of the displayed day values.
                totalActiveMs += dayActiveMs
                totalMealMs += dayMealMs
                totalKm = round2(totalKm + dayKm)
                totalAccepted += acceptedCount
                totalRejected += rejectedCount
                totalCancelled += cancelledCount
                totalRideRevenue = round2(totalRideRevenue + ridesRevenue)
                totalExtras = round2(totalExtras + extras)
                totalExtrasCount += extraCount
                totalCancelFee = round2(totalCancelFee + cancelFee)
                totalCancelFeeCount += cancelFeeCount
                totalExpenses = round2(totalExpenses + dayExpenseBrl)
                totalExpensesCount += expenseCount
            }
        }

        val totalGross = round2(totalRideRevenue + totalExtras)
        val totalNet = round2(totalGross - totalExpenses)
        // Uses the same thresholds as the day rows. avgPerDay divides by days that have rows, not
        // by calendar days in the range, and avgPerAccepted uses ride revenue only, excluding
        // extras.
        val avgPerKm = if (totalKm >= 0.05) round2(totalGross / totalKm) else null
        val totalHours = totalActiveMs / 3_600_000.0
        val avgPerHour = if (totalHours >= 1.0 / 60.0) round2(totalGross / totalHours) else null
        val daysCount = daysWithData.size
        val avgPerDay = if (daysCount > 0) round2(totalGross / daysCount) else null
        val avgPerAccepted = if (totalAccepted > 0) {
            round2(totalRideRevenue / totalAccepted)
        } else {
            null
        }

        // Fuel cost per km (only with a plausible consumption) plus the operational cost per km
        val runningCostPerKm = round2(
            (
                (if (financialConfig.vehicleConsumptionKmPerLiter > 0.1) {
                    // Example: fuel at 6.00 per litre and 12 km per litre gives 0.50, and an
                    // operational cost of 0.20 brings the total to 0.70 per km. A consumption at
                    // or below 0.1 drops the fuel part, and a negative sum is clamped to zero.
                    financialConfig.fuelPricePerLiter / financialConfig.vehicleConsumptionKmPerLiter
                } else {
                    0.0
                }) +
                    financialConfig.operationalCostPerKm
                ).coerceAtLeast(0.0)
        )
        // Cost scales with the GPS km from the shifts: 100 km at 0.70 gives 70.00. Profit
        // subtracts this cost from gross, not from net, so recorded expenses are not deducted
        // here.
        val runningCostBrl = round2(totalKm * runningCostPerKm)
        val estimatedProfit = round2(totalGross - runningCostBrl)

        // The breakdowns use every extra and expense item in range, independent of the per-day
        // reconciliation, so their sums can differ from the totals when shift figures won. Blank
        // categories get a default label, and the largest amounts come first.
        val extraByCategory = extrasInRange
            .groupBy { it.category.trim().ifBlank { "Outro ganho" } }
            .map { (category, items) ->
                category to round2(items.sumOf { it.amountBrl })
            }
            .sortedByDescending { it.second }

        val expenseByCategory = expensesInRange
            .groupBy { it.category.trim().ifBlank { "Outra despesa" } }
            .map { (category, items) -> category to round2(items.sumOf { it.amountBrl }) }
            .sortedByDescending { it.second }

        // Payment, weekday and time-slot statistics draw only on accepted ride history in range,
        // never on shift totals.
        val acceptedRidesInRange = ridesInRange.filter { it.decision == "ACEITA" }
        val paymentSummary = RidePaymentCalculator.summarizeAcceptedPayments(acceptedRidesInRange)
        val weekdayStats = computeWeekdayStats(acceptedRidesInRange)
        val bestWeekday = pickBestWeekday(weekdayStats)
        val timeSlotStats = computeTimeSlotStats(acceptedRidesInRange)
        val bestTimeSlot = pickBestTimeSlot(timeSlotStats)

        // The label spans the widened range in day/month/year form.
        val periodLabel = "${labelFmt.format(Date(fromMs))} a ${labelFmt.format(Date(toMs))}"

        return PeriodShiftReportSummary(
            startDateMs = fromMs,
            endDateMs = toMs,
            periodLabel = periodLabel,
            generatedAtMs = nowMs,
            driverName = driverName?.trim()?.takeIf { it.isNotBlank() },
            daysWithActivity = daysCount,
            shiftsCount = shifts.size,
            includesActiveShift = activeShiftIncluded,
            totalActiveMs = totalActiveMs,
            totalMealBreakMs = totalMealMs,
            totalKmGps = totalKm,
            acceptedCount = totalAccepted,
            rejectedCount = totalRejected,
            canceledCount = totalCancelled,
            ridesRevenueBrl = totalRideRevenue,
            extraEarningsCount = totalExtrasCount,
            extraEarningsBrl = totalExtras,
            cancellationFeesCount = totalCancelFeeCount,
            cancellationFeesBrl = totalCancelFee,
            totalRevenueBrl = totalGross,
            expensesCount = totalExpensesCount,
            totalExpensesBrl = totalExpenses,
            realNetProfitBrl = totalNet,
            avgPerKm = avgPerKm,
            avgPerHour = avgPerHour,
            avgPerActiveDay = avgPerDay,
            avgTicketBrl = avgPerAccepted,
            estimatedCostPerKm = runningCostPerKm,
            estimatedCostBrl = runningCostBrl,
            estimatedNetBrl = estimatedProfit,
            extrasByCategory = extraByCategory,
            expensesByCategory = expenseByCategory,
            weekdayStats = weekdayStats,
            bestWeekday = bestWeekday,
            timeSlotStats = timeSlotStats,
            bestTimeSlot = bestTimeSlot,
            dailyRows = daysWithData,
            shifts = shifts,
            paymentBreakdown = paymentSummary
        )
    }

    /**
     * Holds the aggregated figures for one group of accepted rides; an average is null when
     * neither measured totals nor per-ride figures exist.
     */
    private data class BucketMetrics(
        val totalRev: Double,
        val totalKm: Double,
        val totalMin: Int,
        val avgPerKm: Double?,
        val avgPerHour: Double?
    )

    /**
     * Sums offers, distances and minutes for a group. Averages come from rides whose distance or
     * duration is known, with a fallback to the mean of stored per-ride ratios.
     */
    private fun aggregateRideBucket(rides: List<RideHistoryItem>): BucketMetrics {
        var totalRev = 0.0
        var totalKm = 0.0
        var totalMin = 0
        val perKmValues = mutableListOf<Double>()
        val perHourValues = mutableListOf<Double>()
        var kmRevenue = 0.0
        var timeRevenue = 0.0
        rides.forEach { ride ->
            val offer = (ride.offerValue ?: 0.0).coerceAtLeast(0.0)
            totalRev += offer
            // Operational distance takes precedence; otherwise pickup plus trip distance is used,
            // and it is discarded unless it exceeds 0.05 km.
            val km = ride.operationalDistanceKm
                ?: listOfNotNull(ride.pickupDistanceKm, ride.tripDistanceKm).sum().takeIf { it > 0.05 }
            if (km != null && km > 0.05) {
                totalKm += km
                // Only offers from rides with a usable distance enter the per-km numerator, so
                // revenue and distance in the ratio describe the same rides.
                if (offer > 0) kmRevenue += offer
            } else {
                // A ride without a usable distance contributes its stored per-km figure instead,
                // if that figure is positive.
                ride.grossEarningsPerKm?.takeIf { it > 0 }?.let { perKmValues.add(it) }
            }
            // Duration prefers total minutes and falls back to pickup plus trip minutes.
            val minutes = ride.totalTimeMinutes
                ?: listOfNotNull(ride.pickupTimeMinutes, ride.tripTimeMinutes).sum().takeIf { it > 0 }
            if (minutes != null && minutes > 0) {
                totalMin += minutes
                if (offer > 0) timeRevenue += offer
            } else {
                ride.grossEarningsPerHour?.takeIf { it > 0 }?.let { perHourValues.add(it) }
            }
        }
        /**
         * Example: rides earning 20.00 over 8 km and 10.00 over 2 km give 30.00 / 10 = 3.00. If no
         * ride had a distance, stored values of 2.50 and 3.50 would average to 3.00.
         */
        val avgPerKm = when {
            totalKm >= 0.1 && kmRevenue > 0 -> round2(kmRevenue / totalKm)
            perKmValues.isNotEmpty() -> round2(perKmValues.average())
            else -> null
        }
        val avgPerHour = when {
            // Minutes are converted to hours: 30.00 earned over 45 minutes gives 30 / 0.75 = 40.00
            // per hour.
            totalMin >= 1 && timeRevenue > 0 -> round2(timeRevenue / (totalMin / 60.0))
            perHourValues.isNotEmpty() -> round2(perHourValues.average())
            else -> null
        }
        /**
         * totalRev includes every ride's offer, even for rides left out of the ratios.
         */
        return BucketMetrics(round2(totalRev), round2(totalKm), totalMin, avgPerKm, avgPerHour)
    }

    /**
     * Groups accepted rides by local day of week and returns the rows in Monday-to-Sunday order,
     * omitting weekdays that have no rides.
     */
    private fun computeWeekdayStats(acceptedRides: List<RideHistoryItem>): List<WeekdayPerformanceRow> {
        if (acceptedRides.isEmpty()) return emptyList()
        val order = listOf(
            Triple(Calendar.MONDAY, "Segunda-feira", "Seg"),
            Triple(Calendar.TUESDAY, "Terça-feira", "Ter"),
            Triple(Calendar.WEDNESDAY, "Quarta-feira", "Qua"),
            Triple(Calendar.THURSDAY, "Quinta-feira", "Qui"),
            Triple(Calendar.FRIDAY, "Sexta-feira", "Sex"),
            Triple(Calendar.SATURDAY, "Sábado", "Sáb"),
            Triple(Calendar.SUNDAY, "Domingo", "Dom")
        )
        // A single Calendar is reset for each ride, so the grouping relies on groupBy iterating
        // sequentially.
        val cal = Calendar.getInstance()
        val byDay = acceptedRides.groupBy { ride ->
            cal.timeInMillis = ride.timestampMs
            cal.get(Calendar.DAY_OF_WEEK)
        }
        return order.mapNotNull { (day, label, short) ->
            val list = byDay[day].orEmpty()
            if (list.isEmpty()) return@mapNotNull null
            val m = aggregateRideBucket(list)
            WeekdayPerformanceRow(day, label, short, list.size, m.totalRev, m.totalKm, m.totalMin, m.avgPerKm, m.avgPerHour)
        }
    }

    /**
     * Prefers rows with at least two rides, so one lucky ride cannot win; if no row qualifies, all
     * rows compete. Rows are ranked by hourly average, then per-km average, then revenue, with a
     * missing average treated as -1 so it ranks below any real value.
     */
    private fun pickBestWeekday(rows: List<WeekdayPerformanceRow>): WeekdayPerformanceRow? {
        if (rows.isEmpty()) return null
        val minRides = rows.filter { it.acceptedRides >= 2 }
        val base = minRides.ifEmpty { rows }
        return base.maxWithOrNull(compareBy(
            { it.avgPerHour ?: -1.0 },
            { it.avgPerKm ?: -1.0 },
            { it.totalRevenueBrl }
        ))
    }

    /**
     * Buckets accepted rides into four six-hour local slots by the hour of each ride's timestamp.
     * Slots run from early morning to night, and empty slots are omitted.
     */
    private fun computeTimeSlotStats(acceptedRides: List<RideHistoryItem>): List<TimeSlotPerformanceRow> {
        if (acceptedRides.isEmpty()) return emptyList()
        val slots = listOf(
            Triple(0, "Madrugada (00h–06h)", "00h–06h"),
            Triple(1, "Manhã (06h–12h)", "06h–12h"),
            Triple(2, "Tarde (12h–18h)", "12h–18h"),
            Triple(3, "Noite (18h–00h)", "18h–00h")
        )
        val cal = Calendar.getInstance()
        // Hours 0-5 map to slot 0, 6-11 to slot 1, 12-17 to slot 2 and 18-23 to slot 3; a ride at
        // 17:59 lands in slot 2 and one at 18:00 in slot 3.
        fun slotFor(ride: RideHistoryItem): Int {
            cal.timeInMillis = ride.timestampMs
            val h = cal.get(Calendar.HOUR_OF_DAY)
            return when {
                h < 6 -> 0
                h < 12 -> 1
                h < 18 -> 2
                else -> 3
            }
        }
        val bySlot = acceptedRides.groupBy(::slotFor)
        return slots.mapNotNull { (slot, label, _) ->
            val list = bySlot[slot].orEmpty()
            if (list.isEmpty()) return@mapNotNull null
            val m = aggregateRideBucket(list)
            // The short label is rebuilt from the slot number rather than read from the slots
            // list, so the two must be changed together.
            TimeSlotPerformanceRow(slot, label, when (slot) {
                0 -> "00h–06h"
                1 -> "06h–12h"
                2 -> "12h–18h"
                else -> "18h–00h"
            }, list.size, m.totalRev, m.totalKm, m.totalMin, m.avgPerKm, m.avgPerHour)
        }
    }

    /**
     * Uses the same selection rule as pickBestWeekday: at least two rides when possible, then
     * hourly average, per-km average and revenue.
     */
    private fun pickBestTimeSlot(rows: List<TimeSlotPerformanceRow>): TimeSlotPerformanceRow? {
        if (rows.isEmpty()) return null
        val minRides = rows.filter { it.acceptedRides >= 2 }
        val base = minRides.ifEmpty { rows }
        return base.maxWithOrNull(compareBy(
            { it.avgPerHour ?: -1.0 },
            { it.avgPerKm ?: -1.0 },
            { it.totalRevenueBrl }
        ))
    }

    /**
     * Builds the export file name from the local dates of both ends, in either order. Ends on the
     * same day yield a single-date name; otherwise both dates are joined.
     */
    fun buildPdfFileName(startDateMs: Long, endDateMs: Long): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val from = fmt.format(Date(minOf(startDateMs, endDateMs)))
        val to = fmt.format(Date(maxOf(startDateMs, endDateMs)))
        return if (from == to) {
            "WelnoTix_Relatorio_$from.pdf"
        } else {
            "WelnoTix_Relatorio_${from}_a_$to.pdf"
        }
    }

    /**
     * Rounds to cents with roundToInt, which rounds ties toward positive infinity: 12.3456 becomes
     * 1234.56, then 1235, then 12.35.
     */
    private fun round2(v: Double): Double = (v * 100.0).roundToInt() / 100.0
}
