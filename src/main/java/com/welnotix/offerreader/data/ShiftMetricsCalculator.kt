/*
 * Turns shift state and lists of rides, extra earnings and expenses into ShiftReport values,
 * formats durations, and reconciles shift state across sources. buildReport closes an active
 * shift. The select functions decide which records a closing or saved report owns.
 * rebuildReportWithRides recomputes the money fields after those lists change. buildReopenedState
 * turns a report back into an active shift, and mergeActiveShiftStates reconciles a local state
 * with a remote snapshot. consolidateOverlappingShifts folds duplicate reports of one day into a
 * single report and returns an old-to-new id map. Every money value passes through round2, and
 * every rate uses the same thresholds: 0.05 km and one minute of active time.
 */
package com.welnotix.offerreader.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt

object ShiftMetricsCalculator {

    /**
     * Negative input is clamped to zero and hours never wrap at 24, so 90_061_000 ms gives 90061
     * s, which is 25 hours plus 61 s, and formats as "25:01:01".
     */
    fun formatChronometer(elapsedMs: Long): String {
        val safeElapsedMs = elapsedMs.coerceAtLeast(0L)
        val totalSeconds = safeElapsedMs / 1000L
        val hours = totalSeconds / 3600L
        val minutes = (totalSeconds % 3600L) / 60L
        val seconds = totalSeconds % 60L
        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }

    /**
     * Truncates to whole minutes, so 59_999 ms gives "0 min" and 5_400_000 ms gives 90 minutes,
     * which formats as "1h30". The hour count is interpolated into the format string and only the
     * minutes are zero-padded.
     */
    fun formatCompactDuration(elapsedMs: Long): String {
        val safeElapsedMs = elapsedMs.coerceAtLeast(0L)
        val totalMinutes = safeElapsedMs / 60_000L
        val hours = totalMinutes / 60L
        val minutes = totalMinutes % 60L
        return if (hours > 0L) {
            String.format("${hours}h%02d", minutes)
        } else {
            "$minutes min"
        }
    }

    /**
     * The per-km rate is null below 50 m and the per-hour rate is null below one minute of active
     * time, so tiny denominators never yield huge rates. For example, 30.0 over 12 km and 45 min
     * gives 2.5 per km and 40.0 per hour.
     */
    fun computeLiveRates(
        revenueBrl: Double,
        gpsDistanceKm: Double,
        activeElapsedMs: Long,
    ): Pair<Double?, Double?> {
        val ratePerKm = if (gpsDistanceKm >= 0.05) {
            round2(revenueBrl / gpsDistanceKm)
        } else {
            null
        }
        val totalHours = activeElapsedMs / (1000.0 * 60 * 60)
        val ratePerHour = if (totalHours >= (1.0 / 60.0)) {
            round2(revenueBrl / totalHours)
        } else {
            null
        }
        return ratePerKm to ratePerHour
    }

    fun buildReport(
        shift: ActiveShiftState,
        ridesInShift: List<RideHistoryItem>,
        endedAtMs: Long = System.currentTimeMillis(),
        extrasInShift: List<ExtraEarning> = emptyList(),
        expensesInShift: List<DriverExpense> = emptyList(),
    ): ShiftReport {
        // Both durations are measured up to endedAtMs through the shift's own methods, so a
        // back-dated close yields shorter totals.
        val totalActiveMs = shift.currentElapsedMs(endedAtMs)
        val totalMealBreakMs = shift.currentMealBreakMs(endedAtMs)
        // Converts meters to km at two decimals: 12345.6 m becomes 1234.56, rounds to 1235, and
        // gives 12.35 km. The per-km rate below divides by this rounded value.
        val totalKmGps = (shift.gpsDistanceMeters / 10.0).roundToInt() / 100.0
        // Decisions are compared as exact strings, so a ride with any other decision lands in none
        // of the three counts and adds no revenue.
        val acceptedCount = ridesInShift.count { it.decision == "ACEITA" }
        val rejectedCount = ridesInShift.count { it.decision == "RECUSADA" }
        val pendingCount = ridesInShift.count { it.decision == "PENDENTE" }
        // Only accepted rides add revenue, and a ride with no offerValue adds zero.
        val ridesRevenueBrl = round2(ridesInShift
            .filter { it.decision == "ACEITA" }
            .sumOf { it.offerValue ?: 0.0 })
        val extraEarningsBrl = round2(extrasInShift.sumOf { it.amountBrl })
        // Total revenue is rides plus extras. Expenses are reported separately and are not
        // subtracted.
        val totalBrl = round2(ridesRevenueBrl + extraEarningsBrl)
        val expensesBrl = round2(expensesInShift.sumOf { it.amountBrl })
        val ratePerKm = if (totalKmGps >= 0.05) {
            round2(totalBrl / totalKmGps)
        } else {
            null
        }
        val totalHours = totalActiveMs / (1000.0 * 60 * 60)
        val ratePerHour = if (totalHours >= (1.0 / 60.0)) {
            round2(totalBrl / totalHours)
        } else {
            null
        }

        // A shift without an id gets a fresh random UUID, so repeated calls for such a shift
        // produce different report ids. An unset start falls back to the end time, giving a
        // zero-length span.
        return ShiftReport(
            id = shift.shiftId ?: UUID.randomUUID().toString(),
            startedAtMs = if (shift.startedAtMs > 0L) shift.startedAtMs else endedAtMs,
            endedAtMs = endedAtMs,
            totalActiveMs = totalActiveMs,
            totalKmGps = totalKmGps,
            acceptedCount = acceptedCount,
            rejectedCount = rejectedCount,
            pendingCount = pendingCount,
            totalRevenueBrl = totalBrl,
            avgPerKm = ratePerKm,
            avgPerHour = ratePerHour,
            ridesRevenueBrl = ridesRevenueBrl,
            extraEarningsCount = extrasInShift.size,
            extraEarningsBrl = extraEarningsBrl,
            totalMealBreakMs = totalMealBreakMs,
            expensesCount = expensesInShift.size,
            expensesBrl = expensesBrl,
        )
    }

    /**
     * Reconstrói um relatório existente com novo conjunto de corridas/extras/despesas,
     * preservando campos de tempo/km.
     */
    fun rebuildReportWithRides(
        existing: ShiftReport,
        ridesInShift: List<RideHistoryItem>,
        extrasInShift: List<ExtraEarning> = emptyList(),
        expensesInShift: List<DriverExpense> = emptyList(),
    ): ShiftReport {
        // Id, start, end, active time and km come unchanged from the existing report. Counts and
        // money are recomputed from the new lists with the same rules as buildReport.
        val acceptedCount = ridesInShift.count { it.decision == "ACEITA" }
        val rejectedCount = ridesInShift.count { it.decision == "RECUSADA" }
        val pendingCount = ridesInShift.count { it.decision == "PENDENTE" }
        val ridesRevenueBrl = round2(ridesInShift
            .filter { it.decision == "ACEITA" }
            .sumOf { it.offerValue ?: 0.0 })
        val extraEarningsBrl = round2(extrasInShift.sumOf { it.amountBrl })
        val totalBrl = round2(ridesRevenueBrl + extraEarningsBrl)
        val expensesBrl = round2(expensesInShift.sumOf { it.amountBrl })

        // Rates are recomputed from the stored km and active time so that they follow the new
        // revenue.
        val ratePerKm = if (existing.totalKmGps >= 0.05) {
            round2(totalBrl / existing.totalKmGps)
        } else {
            null
        }
        val totalHours = existing.totalActiveMs / (1000.0 * 60 * 60)
        val ratePerHour = if (totalHours >= (1.0 / 60.0)) {
            round2(totalBrl / totalHours)
        } else {
            null
        }

        return existing.copy(
            acceptedCount = acceptedCount,
            rejectedCount = rejectedCount,
            pendingCount = pendingCount,
            totalRevenueBrl = totalBrl,
            avgPerKm = ratePerKm,
            avgPerHour = ratePerHour,
            ridesRevenueBrl = ridesRevenueBrl,
            extraEarningsCount = extrasInShift.size,
            extraEarningsBrl = extraEarningsBrl,
            totalMealBreakMs = existing.totalMealBreakMs,
            expensesCount = expensesInShift.size,
            expensesBrl = expensesBrl,
        )
    }

    /**
     * Seleciona corridas que pertencem ao turno sendo fechado (dayStartMs <= timestampMs <= endedAtMs)
     * e que não foram atribuídas a outro relatório salvo.
     */
    fun selectRidesForClosingShift(
        shiftId: String,
        dayStartMs: Long,
        endedAtMs: Long,
        allRides: List<RideHistoryItem>,
        otherSavedReportIds: Set<String>,
    ): List<RideHistoryItem> {
        // Checks run in order. A ride tagged with this shift is kept whatever its time. A ride
        // tagged with another saved report is dropped. Any other ride, whether untagged or tagged
        // with an id outside the set, is kept only if its timestamp lies in the inclusive window.
        return allRides.filter { ride ->
            if (ride.shiftId == shiftId) return@filter true
            val isAssignedToOther = ride.shiftId != null && otherSavedReportIds.contains(ride.shiftId)
            if (isAssignedToOther) return@filter false
            val t = ride.timestampMs
            t in dayStartMs..endedAtMs
        }
    }

    fun selectExtrasForClosingShift(
        shiftId: String,
        dayStartMs: Long,
        endedAtMs: Long,
        allExtras: List<ExtraEarning>,
        otherSavedReportIds: Set<String>,
    ): List<ExtraEarning> {
        // Applies the same ownership and time-window rules as selectRidesForClosingShift.
        return allExtras.filter { extra ->
            if (extra.shiftId == shiftId) return@filter true
            val isAssignedToOther = extra.shiftId != null && otherSavedReportIds.contains(extra.shiftId)
            if (isAssignedToOther) return@filter false
            val t = extra.timestampMs
            t in dayStartMs..endedAtMs
        }
    }

    /**
     * Seleciona despesas que pertencem ao turno sendo fechado (dayStartMs <= timestampMs <= endedAtMs)
     * e que não foram atribuídas a outro relatório salvo.
     */
    fun selectExpensesForClosingShift(
        shiftId: String,
        dayStartMs: Long,
        endedAtMs: Long,
        allExpenses: List<DriverExpense>,
        otherSavedReportIds: Set<String>,
    ): List<DriverExpense> {
        // A ride or expense timestamped exactly at endedAtMs is still included because the range
        // is inclusive.
        return allExpenses.filter { expense ->
            if (expense.shiftId == shiftId) return@filter true
            val isAssignedToOther = expense.shiftId != null && otherSavedReportIds.contains(expense.shiftId)
            if (isAssignedToOther) return@filter false
            val t = expense.timestampMs
            t in dayStartMs..endedAtMs
        }
    }

    fun selectExpensesForReport(
        targetReport: ShiftReport,
        allExpenses: List<DriverExpense>,
        allSavedReports: List<ShiftReport>,
        activeShift: ActiveShiftState? = null,
    ): List<DriverExpense> {
        // The target is appended when it is missing, so the replay below always reaches it.
        val reportsForContext = if (allSavedReports.any { it.id == targetReport.id }) {
            allSavedReports
        } else {
            allSavedReports + targetReport
        }
        // An active shift counts only while its status is not OFF. Its start date later marks the
        // day that is still open.
        val activeShiftId = activeShift
            ?.takeIf { it.status != ShiftStatus.OFF }
            ?.shiftId
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val activeDateKey = activeShift
            ?.takeIf { it.status != ShiftStatus.OFF && it.startedAtMs > 0L }
            ?.let { dateFormat.format(Date(it.startedAtMs)) }
        // Expenses tagged with any known report or with the active shift are marked used up front,
        // so no other report can take them by timestamp. A report still receives its own tagged
        // expenses, because the shiftId check comes before the used check.
        val expenseIdsWithKnownOwner = reportsForContext.map { it.id }.toSet()
        val usedExpenseIds = allExpenses
            .filter { expense ->
                val expenseShiftId = expense.shiftId ?: return@filter false
                expenseIdsWithKnownOwner.contains(expenseShiftId) || expenseShiftId == activeShiftId
            }
            .map { it.id }
            .toMutableSet()
        // Reports are replayed in order of end time, and for each calendar day, taken from the end
        // time in the default time zone, the last report to end is recorded.
        val reportsSortedByEnd = reportsForContext.sortedBy { it.endedAtMs }
        val lastReportIdByDay = reportsSortedByEnd
            .groupBy { dateFormat.format(Date(it.endedAtMs)) }
            .mapValues { (_, group) -> group.last().id }

        for (report in reportsSortedByEnd) {
            val reportDateKey = dateFormat.format(Date(report.endedAtMs))
            // The window starts at midnight of the day the report ended, not at the report's own
            // start.
            val calendar = Calendar.getInstance().apply {
                timeInMillis = report.endedAtMs
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val startOfDay = calendar.timeInMillis
            calendar.add(Calendar.DAY_OF_YEAR, 1)
            val dayWindowEnd = calendar.timeInMillis
            val isLastReportOfDay = lastReportIdByDay[reportDateKey] == report.id
            val isCurrentReopenedDay = activeDateKey == reportDateKey
            // The last report of a day sweeps untagged expenses up to the next midnight unless
            // that day is the active shift's start day. There the window stops at the report's
            // end, leaving later expenses for the running shift. Example: with reports ending at
            // 10:00 and 18:00, an untagged expense at 20:00 goes to the 18:00 report.
            val windowEnd = if (isLastReportOfDay && !isCurrentReopenedDay) dayWindowEnd else report.endedAtMs
            val reportExpenses = allExpenses.filter { expense ->
                if (expense.shiftId == report.id) return@filter true
                val alreadyUsed = usedExpenseIds.contains(expense.id)
                if (alreadyUsed) return@filter false
                expense.timestampMs in startOfDay..windowEnd
            }
            // Earlier-ending reports claim expenses first, and claimed ids are skipped by every
            // later report.
            usedExpenseIds += reportExpenses.map { it.id }
            // The replay stops at the target, because reports after it cannot change what it owns.
            if (report.id == targetReport.id) return reportExpenses
        }

        return allExpenses.filter { expense -> expense.shiftId == targetReport.id }
    }

    /**
     * Produces an ACTIVE state with the report's id and start. Active time resumes counting from
     * nowMs on top of the stored total, no break is running, and km are converted back to meters,
     * so 12.35 km gives 12350.0.
     */
    fun buildReopenedState(
        report: ShiftReport,
        nowMs: Long = System.currentTimeMillis(),
    ): ActiveShiftState = ActiveShiftState(
        shiftId = report.id,
        status = ShiftStatus.ACTIVE,
        startedAtMs = report.startedAtMs,
        accumulatedActiveMs = report.totalActiveMs.coerceAtLeast(0L),
        lastResumedAtMs = nowMs,
        gpsDistanceMeters = (report.totalKmGps * 1000.0).coerceAtLeast(0.0),
        accumulatedMealBreakMs = report.totalMealBreakMs.coerceAtLeast(0L),
        mealBreakStartedAtMs = 0L,
        updatedAtMs = nowMs,
    )

    /**
     * Mescla o estado local com um snapshot remoto.
     * Estados que apontam para uma jornada já fechada são descartados; na mesma jornada
     * vence o estado mais novo, mantendo o início mais antigo e a maior distância GPS.
     */
    fun mergeActiveShiftStates(
        local: ActiveShiftState,
        remote: ActiveShiftState?,
        closedReportIds: Set<String>,
    ): ActiveShiftState {
        // A state pointing to a report that is already closed is replaced by a default state. That
        // state carries the later of the two timestamps so the reset still wins the comparisons
        // below.
        val localReportClosed = local.shiftId != null && closedReportIds.contains(local.shiftId)
        val remoteReportClosed = remote?.shiftId != null && closedReportIds.contains(remote.shiftId)
        val cleanLocal = if (localReportClosed) {
            ActiveShiftState(updatedAtMs = maxOf(local.updatedAtMs, remote?.updatedAtMs ?: 0L))
        } else {
            local
        }
        val cleanRemote = if (remoteReportClosed) {
            ActiveShiftState(updatedAtMs = maxOf(local.updatedAtMs, remote?.updatedAtMs ?: 0L))
        } else {
            remote
        }

        // A missing remote, or a remote with no positive timestamp, leaves the local state as it
        // is.
        if (cleanRemote == null || cleanRemote.updatedAtMs <= 0L) return cleanLocal

        val localId = cleanLocal.shiftId
        val remoteId = cleanRemote.shiftId
        // When the two states are for different shifts, or the local state has none, the strictly
        // newer state wins and a tie keeps the local one.
        if (localId == null || localId != remoteId) {
            return if (cleanRemote.updatedAtMs > cleanLocal.updatedAtMs) cleanRemote else cleanLocal
        }

        // Within the same shift a tie goes to the remote state, and an OFF result is returned
        // without merging any fields.
        val newer = if (cleanRemote.updatedAtMs >= cleanLocal.updatedAtMs) cleanRemote else cleanLocal
        if (newer.status == ShiftStatus.OFF) return newer

        // A start of zero or less counts as Long.MAX_VALUE so that the minimum picks a real start.
        // If neither state has one, the newer state's start is kept.
        val localOpenTurnStart = cleanLocal.startedAtMs.takeIf { it > 0L } ?: Long.MAX_VALUE
        val remoteOpenTurnStart = cleanRemote.startedAtMs.takeIf { it > 0L } ?: Long.MAX_VALUE
        val openTurnStart = minOf(localOpenTurnStart, remoteOpenTurnStart)
        // GPS distance and timestamp both take the larger value, so neither side's progress is
        // lost.
        return newer.copy(
            startedAtMs = if (openTurnStart == Long.MAX_VALUE) newer.startedAtMs else openTurnStart,
            gpsDistanceMeters = maxOf(cleanLocal.gpsDistanceMeters, cleanRemote.gpsDistanceMeters),
            updatedAtMs = maxOf(cleanLocal.updatedAtMs, cleanRemote.updatedAtMs),
        )
    }

    fun consolidateOverlappingShifts(reports: List<ShiftReport>): Pair<List<ShiftReport>, Map<String, String>> {
        // With zero or one report there is nothing to merge, and the map is empty.
        if (reports.size <= 1) return reports to emptyMap()

        val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Reports are grouped by the calendar day of their start in the default time zone. The
        // sorted map iterates the yyyy-MM-dd keys in date order.
        val grouped = reports.groupBy { dayFormat.format(Date(it.startedAtMs)) }
        val consolidated = mutableListOf<ShiftReport>()
        val idRemap = mutableMapOf<String, String>()

        for (entry in grouped.toSortedMap().entries) {
            val daily = entry.value.sortedWith(compareBy({ it.startedAtMs }, { it.endedAtMs }))
            val groups = mutableListOf<MutableList<ShiftReport>>()

            // A report joins the first group holding any member it overlaps, with 2 minutes of
            // slack, or any member whose start is within 15 minutes of its own. Example:
            // 08:00–10:00 and 10:01–12:00 merge, since the end 10:00 is at least the later start
            // 10:01 minus 2 minutes, which is 09:59. Groups are never merged with each other
            // later.
            for (report in daily) {
                // Overlapping in time (2 min tolerance) or starting within 15 min of each other.
                val overlappingGroup = groups.firstOrNull { group ->
                    group.any {
                        val timeOverlaps = minOf(it.endedAtMs, report.endedAtMs) >=
                            maxOf(it.startedAtMs, report.startedAtMs) - 120_000L
                        val startCloserThan15Min = abs(report.startedAtMs - it.startedAtMs) <= 900_000L
                        timeOverlaps || startCloserThan15Min
                    }
                }
                if (overlappingGroup != null) {
                    overlappingGroup += report
                } else {
                    groups += mutableListOf(report)
                }
            }

            for (group in groups) {
                // A report alone in its group is passed through unchanged, with no rate
                // recomputation.
                if (group.size == 1) {
                    consolidated += group.first()
                    continue
                }

                // Keep the most informative record as the primary; the others are remapped to it.
                val primary = group.maxWith(
                    compareBy<ShiftReport>(
                        { it.acceptedCount },
                        { it.totalRevenueBrl },
                        { if (it.totalActiveMs <= 57_600_000L) 1 else 0 },
                        { it.totalKmGps },
                        { -it.startedAtMs },
                    )
                )
                // The primary is chosen by more accepted rides, then higher revenue, then active
                // time of at most 16 h, then more km, then the earlier start. Every other id in
                // the group maps to the primary's id.
                for (item in group) {
                    if (item.id != primary.id) {
                        idRemap[item.id] = primary.id
                    }
                }

                val mergedStartedAt = group.minOf { it.startedAtMs }
                // A duration counts as plausible when active time is between 1 minute and 16 h and
                // the wall-clock span is at most 18 h. When no member qualifies, the whole group
                // is used.
                val validDurations = group
                    .filter {
                        it.totalActiveMs in 60_000L..57_600_000L &&
                            (it.endedAtMs - it.startedAtMs) <= 64_800_000L
                    }
                val activeMsPool = if (validDurations.isNotEmpty()) validDurations else group
                // Active time takes the maximum of the pool rather than the sum, so overlapping
                // records do not count the same time twice. The end time is clamped so it is never
                // before the merged start.
                val mergedTotalActiveMs = activeMsPool.maxOf { it.totalActiveMs }
                val mergedEndedAt = maxOf(activeMsPool.maxOf { it.endedAtMs }, mergedStartedAt)

                // Km and meal break take the maximum of the group, while the counts and money
                // below are summed across all members.
                val mergedTotalKmGps = group.maxOf { it.totalKmGps }
                val mergedTotalKmRounded = round2(mergedTotalKmGps)
                val mergedTotalMealBreakMs = group.maxOf { it.totalMealBreakMs }

                val mergedAcceptedCount = group.sumOf { it.acceptedCount }
                val mergedRejectedCount = group.sumOf { it.rejectedCount }
                val mergedPendingCount = group.sumOf { it.pendingCount }
                val mergedRidesRevenue = round2(group.sumOf { it.ridesRevenueBrl })
                val mergedExtraCount = group.sumOf { it.extraEarningsCount }
                val mergedExtraRevenue = round2(group.sumOf { it.extraEarningsBrl })
                val mergedExpensesCount = group.sumOf { it.expensesCount }
                val mergedExpensesBrl = round2(group.sumOf { it.expensesBrl })
                val mergedTotalBrl = round2(mergedRidesRevenue + mergedExtraRevenue)

                // Rates are recomputed from the merged totals with the same thresholds as
                // buildReport.
                val mergedRatePerKm = if (mergedTotalKmRounded >= 0.05) round2(mergedTotalBrl / mergedTotalKmRounded) else null
                val totalHours = mergedTotalActiveMs / (1000.0 * 60 * 60)
                val mergedRatePerHour = if (totalHours >= (1.0 / 60.0)) round2(mergedTotalBrl / totalHours) else null

                // The primary keeps its id and every field not overwritten here.
                consolidated += primary.copy(
                    startedAtMs = mergedStartedAt,
                    endedAtMs = mergedEndedAt,
                    totalActiveMs = mergedTotalActiveMs,
                    totalKmGps = mergedTotalKmRounded,
                    acceptedCount = mergedAcceptedCount,
                    rejectedCount = mergedRejectedCount,
                    pendingCount = mergedPendingCount,
                    totalRevenueBrl = mergedTotalBrl,
                    avgPerKm = mergedRatePerKm,
                    avgPerHour = mergedRatePerHour,
                    ridesRevenueBrl = mergedRidesRevenue,
                    extraEarningsCount = mergedExtraCount,
                    extraEarningsBrl = mergedExtraRevenue,
                    totalMealBreakMs = mergedTotalMealBreakMs,
                    expensesCount = mergedExpensesCount,
                    expensesBrl = mergedExpensesBrl,
                )
            }
        }

        // The result is ordered newest end first, together with the map from absorbed ids to
        // primary ids.
        return consolidated.sortedByDescending { it.endedAtMs } to idRemap
    }

    /**
     * Rounds to two decimals through roundToInt, so 3.14159 becomes 314.159, rounds to 314, and
     * gives 3.14.
     */
    private fun round2(v: Double) = (v * 100.0).roundToInt() / 100.0
}
