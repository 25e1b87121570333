/*
 * Keeps the one open work shift and its closed shift reports. The open shift is stored as JSON in
 * private shared preferences, and the reports live in the local database; each has an in-memory
 * cache. Every transition reads the state through getActiveState, builds a copy with its time
 * counters folded in, and persists it through saveActiveState, which also updates the cache and
 * notifies listeners. Most transitions then ask CloudSyncManager for a background sync, while
 * remote state arrives through applyRemoteActiveShift without a push. Closing a shift tags its
 * rides, extras and expenses with the shift id, writes a report, merges overlapping reports and
 * rebuilds totals from history; the public mutators are synchronized on the object.
 */
package com.welnotix.offerreader.data

import android.content.Context
import com.google.gson.Gson
import com.welnotix.offerreader.location.ShiftLocationService
import com.welnotix.offerreader.sync.CloudSyncManager
import com.welnotix.offerreader.sync.DeviceIdProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.roundToInt

object ShiftRepository {
    private const val PREFS_NAME = "welnotix_shift_store"
    private const val KEY_ACTIVE_SHIFT = "active_shift_json"
    private const val KEY_SHIFT_REPORTS = "shift_reports_json"
    private const val MAX_REPORTS = 100
    /** Intervalo mínimo entre syncs de GPS parcial. */
    private const val GPS_SYNC_MIN_INTERVAL_MS = 60_000L
    /** Delta mínimo em metros para disparar sync de GPS parcial. */
    private const val GPS_SYNC_MIN_DELTA_METERS = 250.0

    private val gson = Gson()
    /**
     * Listeners run on the caller's thread, and when called from a synchronized method they run
     * while the object lock is held. The copy-on-write list lets a listener remove itself while
     * being notified without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<(ActiveShiftState) -> Unit>()
    @Volatile
    private var cachedActiveState: ActiveShiftState? = null
    @Volatile
    private var cachedReports: List<ShiftReport>? = null
    @Volatile
    private var lastGpsSyncAtMs: Long = 0L
    @Volatile
    private var lastGpsSyncedMeters: Double = 0.0

    fun addListener(listener: (ActiveShiftState) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (ActiveShiftState) -> Unit) {
        listeners.remove(listener)
    }

    /** Descarta os caches e notifica os ouvintes com o estado recarregado. */
    fun notifyExternalSyncUpdate(context: Context) {
        // Clearing both caches makes getActiveState and listReports read storage again, which
        // picks up data written outside these setters. Listeners are notified even if the reloaded
        // state is unchanged. The clear waits for a reload in progress, so it is not undone.
        synchronized(this) {
            cachedActiveState = null
            cachedReports = null
        }
        val state = getActiveState(context)
        listeners.forEach { it(state) }
    }

    @Synchronized
    fun getActiveState(context: Context): ActiveShiftState {
        cachedActiveState?.let { return it }
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_ACTIVE_SHIFT, null)
        val state = if (raw == null) {
            ActiveShiftState()
        } else {
            // Malformed JSON falls back to a default ActiveShiftState instead of throwing. That
            // fallback is cached, so it stays in effect until a later save overwrites the stored
            // value.
            runCatching { gson.fromJson(raw, ActiveShiftState::class.java) }
                .getOrElse { ActiveShiftState() }
        }
        cachedActiveState = state
        return state
    }

    @Synchronized
    fun startShift(context: Context, nowMs: Long = System.currentTimeMillis()): ActiveShiftState {
        // Overwrites whatever state is stored, even a shift that is still open, with a new random
        // id and zeroed counters. Setting lastResumedAtMs to nowMs opens the first running segment.
        val state = ActiveShiftState(
            shiftId = UUID.randomUUID().toString(),
            status = ShiftStatus.ACTIVE,
            startedAtMs = nowMs,
            accumulatedActiveMs = 0L,
            lastResumedAtMs = nowMs,
            gpsDistanceMeters = 0.0,
            accumulatedMealBreakMs = 0L,
            mealBreakStartedAtMs = 0L,
            ownerDeviceId = DeviceIdProvider.getDeviceId(context),
            updatedAtMs = nowMs
        )
        saveActiveState(context, state)
        ShiftLocationService.start(context.applicationContext)
        CloudSyncManager.syncShiftStateInBackground(context)
        return state
    }

    @Synchronized
    fun pauseShift(context: Context, nowMs: Long = System.currentTimeMillis()): ActiveShiftState {
        val current = getActiveState(context)
        // Pausing is allowed only from ACTIVE or PAUSED_MEAL; any other status returns the
        // unchanged state with no save and no sync. The open work segment is frozen into
        // accumulatedActiveMs and lastResumedAtMs is set to 0. An open meal break is likewise folded
        // into accumulatedMealBreakMs and closed.
        if (current.status != ShiftStatus.ACTIVE && current.status != ShiftStatus.PAUSED_MEAL) return current
        val updated = current.copy(
            status = ShiftStatus.PAUSED,
            accumulatedActiveMs = current.currentElapsedMs(nowMs),
            lastResumedAtMs = 0L,
            accumulatedMealBreakMs = current.currentMealBreakMs(nowMs),
            mealBreakStartedAtMs = 0L,
            ownerDeviceId = DeviceIdProvider.getDeviceId(context),
            updatedAtMs = nowMs
        )
        saveActiveState(context, updated)
        CloudSyncManager.syncShiftStateInBackground(context)
        return updated
    }

    @Synchronized
    fun startMealBreak(context: Context, nowMs: Long = System.currentTimeMillis()): ActiveShiftState {
        val current = getActiveState(context)
        // A meal break can start from ACTIVE or PAUSED. Elapsed time is frozen as in pauseShift, a
        // stored negative meal total is clamped to 0, and mealBreakStartedAtMs opens the meal
        // segment.
        if (current.status != ShiftStatus.ACTIVE && current.status != ShiftStatus.PAUSED) return current
        val updated = current.copy(
            status = ShiftStatus.PAUSED_MEAL,
            accumulatedActiveMs = current.currentElapsedMs(nowMs),
            lastResumedAtMs = 0L,
            accumulatedMealBreakMs = current.accumulatedMealBreakMs.coerceAtLeast(0L),
            mealBreakStartedAtMs = nowMs,
            ownerDeviceId = DeviceIdProvider.getDeviceId(context),
            updatedAtMs = nowMs
        )
        saveActiveState(context, updated)
        CloudSyncManager.syncShiftStateInBackground(context)
        return updated
    }

    @Synchronized
    fun resumeShift(context: Context, nowMs: Long = System.currentTimeMillis()): ActiveShiftState {
        val current = getActiveState(context)
        // accumulatedActiveMs is left as it is, because the pause or meal break already froze it.
        // Only a new running segment starts here, and any open meal break is closed.
        if (current.status != ShiftStatus.PAUSED && current.status != ShiftStatus.PAUSED_MEAL) return current
        val updated = current.copy(
            status = ShiftStatus.ACTIVE,
            lastResumedAtMs = nowMs,
            accumulatedMealBreakMs = current.currentMealBreakMs(nowMs),
            mealBreakStartedAtMs = 0L,
            ownerDeviceId = DeviceIdProvider.getDeviceId(context),
            updatedAtMs = nowMs
        )
        saveActiveState(context, updated)
        CloudSyncManager.syncShiftStateInBackground(context)
        return updated
    }

    @Synchronized
    fun reopenShift(context: Context, reportId: String, nowMs: Long = System.currentTimeMillis()): ActiveShiftState? {
        val current = getActiveState(context)
        // Reopening is allowed only when no shift is open. It returns null when reportId is not
        // among the active reports.
        if (current.status != ShiftStatus.OFF) return null
        val database = WelnoTixLocalDatabase.getInstance(context)
        val report = database.listActiveShiftReports().firstOrNull { it.id == reportId } ?: return null
        // The report is soft-deleted and the report cache is cleared before the open state is
        // saved, so listReports no longer returns the shift that is running again.
        database.softDeleteShiftReport(reportId)
        cachedReports = null
        val reopened = ShiftMetricsCalculator.buildReopenedState(report, nowMs).copy(
            ownerDeviceId = DeviceIdProvider.getDeviceId(context),
            updatedAtMs = nowMs
        )
        saveActiveState(context, reopened)
        ShiftLocationService.start(context.applicationContext)
        CloudSyncManager.syncShiftStateInBackground(context)
        return reopened
    }

    /**
     * Soma [deltaMeters] à distância GPS da jornada atual. Ignora chamadas quando a jornada
     * não está [ShiftStatus.ACTIVE] ou quando o delta não é positivo.
     *
     * Sincroniza o estado em background quando passaram ao menos
     * [GPS_SYNC_MIN_INTERVAL_MS] desde o último sync e a distância acumulada mudou ao menos
     * [GPS_SYNC_MIN_DELTA_METERS] desde então.
     */
    @Synchronized
    fun addGpsDistanceMeters(context: Context, deltaMeters: Double): ActiveShiftState {
        val current = getActiveState(context)
        if (current.status != ShiftStatus.ACTIVE) return current
        if (deltaMeters <= 0.0) return current
        // This uses the wall clock rather than a parameter, so the sync throttle follows real
        // elapsed time.
        val nowMs = System.currentTimeMillis()
        val updated = current.copy(
            gpsDistanceMeters = current.gpsDistanceMeters + deltaMeters,
            updatedAtMs = nowMs
        )
        // The new distance is saved, and listeners are notified, on every accepted delta, even
        // when the sync is skipped.
        saveActiveState(context, updated)
        val intervalEnough = (nowMs - lastGpsSyncAtMs) >= GPS_SYNC_MIN_INTERVAL_MS
        // abs() also catches a drop in distance. For example, if the last sync happened at 3000 m
        // and a new shift restarts at 0 m, then after 60 s a 10 m delta gives |10 − 3000| = 2990,
        // which is at least 250, so a sync fires.
        val deltaEnough = abs(updated.gpsDistanceMeters - lastGpsSyncedMeters) >=
            GPS_SYNC_MIN_DELTA_METERS
        if (intervalEnough && deltaEnough) {
            // The markers move only when a sync fires, so small deltas add up. Starting from 0 m,
            // five 60 m deltas reach 300 m, and once 60 s have passed that triggers a sync.
            lastGpsSyncAtMs = nowMs
            lastGpsSyncedMeters = updated.gpsDistanceMeters
            CloudSyncManager.syncShiftStateInBackground(context)
        }
        return updated
    }

    /**
     * Aplica estado remoto. Não dispara push de reconciliação.
     * Retorna true quando houve mudança efetiva no estado local.
     * Para a localização GPS quando o merge indica jornada encerrada.
     */
    @Synchronized
    fun applyRemoteActiveShift(context: Context, remote: ActiveShiftState?): Boolean {
        val local = getActiveState(context)
        // The ids of the active reports go to the merge together with the local and remote states.
        val knownShiftIds = listReports(context).map { it.id }.toSet()
        val merged = ShiftMetricsCalculator.mergeActiveShiftStates(local, remote, knownShiftIds)
        // Relies on data-class equality: when the merge changes nothing, the method saves nothing,
        // notifies no listener and returns false.
        if (merged == local) return false
        // Only saves and notifies; unlike the local transitions, it does not call
        // CloudSyncManager.
        saveActiveState(context, merged)
        // The location service is stopped only on a change from an open shift to OFF, not when the
        // state was already OFF.
        if (merged.status == ShiftStatus.OFF && local.status != ShiftStatus.OFF) {
            ShiftLocationService.stop(context.applicationContext)
        }
        return true
    }

    @Synchronized
    fun endShiftAndSaveReport(context: Context, endedAtMs: Long = System.currentTimeMillis()): ShiftReport? {
        val current = getActiveState(context)
        if (current.status == ShiftStatus.OFF) return null
        // A missing shift id gets a fresh UUID, so the selected items can still be tagged and the
        // report can be keyed.
        val shiftId = current.shiftId ?: UUID.randomUUID().toString()
        // The shift's own id is left out, so the selectors see only the ids of other reports.
        val knownShiftIds = listReports(context).map { it.id }.filter { it != shiftId }.toSet()
        // The selection window starts at local midnight of the day the shift started. When
        // startedAtMs is 0, it falls back to the day of endedAtMs.
        val dayStartMs = dayBoundsForTimestamp(current.startedAtMs.takeIf { it > 0L } ?: endedAtMs).first
        val rides = RideHistoryRepository.listAll(context)
        val extras = ExtraEarningsRepository.listAll(context)
        val expenses = ExpensesRepository.listAll(context)

        val ridesForShift = ShiftMetricsCalculator.selectRidesForClosingShift(
            shiftId = shiftId,
            dayStartMs = dayStartMs,
            endedAtMs = endedAtMs,
            allRides = rides,
            otherSavedReportIds = knownShiftIds
        )
        val extrasForShift = ShiftMetricsCalculator.selectExtrasForClosingShift(
            shiftId = shiftId,
            dayStartMs = dayStartMs,
            endedAtMs = endedAtMs,
            allExtras = extras,
            otherSavedReportIds = knownShiftIds
        )
        val expensesForShift = ShiftMetricsCalculator.selectExpensesForClosingShift(
            shiftId = shiftId,
            dayStartMs = dayStartMs,
            endedAtMs = endedAtMs,
            allExpenses = expenses,
            otherSavedReportIds = knownShiftIds
        )

        // Items are tagged before the report is built, so the consolidation and rebuild that
        // follow find them by shiftId.
        RideHistoryRepository.assignShiftIdToRides(context, ridesForShift.map { it.id }.toSet(), shiftId)
        ExtraEarningsRepository.assignShiftIdToExtras(context, extrasForShift.map { it.id }.toSet(), shiftId)
        ExpensesRepository.assignShiftIdToExpenses(context, expensesForShift.map { it.id }.toSet(), shiftId)

        val shiftForReport = current.copy(shiftId = shiftId)
        val report = ShiftMetricsCalculator.buildReport(
            shift = shiftForReport,
            ridesInShift = ridesForShift,
            endedAtMs = endedAtMs,
            extrasInShift = extrasForShift,
            expensesInShift = expensesForShift
        )
        WelnoTixLocalDatabase.getInstance(context).upsertShiftReport(report, pendingSync = true)
        cachedReports = null
        // The open state is replaced by a default ActiveShiftState that keeps only the device id
        // and the end timestamp.
        saveActiveState(
            context,
            ActiveShiftState(
                ownerDeviceId = DeviceIdProvider.getDeviceId(context),
                updatedAtMs = endedAtMs
            )
        )
        consolidateAndRebuildAllReports(context)
        CloudSyncManager.syncShiftStateInBackground(context)
        return listReports(context).firstOrNull { it.id == report.id } ?: report
    }

    /**
     * Consolida relatórios sobrepostos, relinka os filhos aos relatórios resultantes e
     * soft-deleta os duplicados.
     */
    @Synchronized
    fun consolidateAndRebuildAllReports(context: Context): Int {
        val reports = listReports(context)
        if (reports.isEmpty()) return 0
        // remap maps each absorbed report id to the id of the consolidated report that replaces
        // it. When remap is empty, nothing is relinked or deleted.
        val (consolidated, remap) = ShiftMetricsCalculator.consolidateOverlappingShifts(reports)
        if (remap.isNotEmpty()) {
            val database = WelnoTixLocalDatabase.getInstance(context)
            val reportIdsToDelete = remap.keys
            // Only the first 5000 active rows of each kind are scanned. Rows with no shiftId, or
            // with a shiftId that is not in remap, are skipped.
            database.listActiveRides(5000).forEach { ride ->
                val newId = ride.shiftId?.let { remap[it] } ?: return@forEach
                database.upsertRide(ride.copy(shiftId = newId), pendingSync = true)
            }
            database.listActiveExtras(5000).forEach { extra ->
                val newId = extra.shiftId?.let { remap[it] } ?: return@forEach
                database.upsertExtra(extra.copy(shiftId = newId), pendingSync = true)
            }
            database.listActiveExpenses(5000).forEach { expense ->
                val newId = expense.shiftId?.let { remap[it] } ?: return@forEach
                database.upsertExpense(expense.copy(shiftId = newId), pendingSync = true)
            }
            // Children are relinked first; then the absorbed reports are soft-deleted and the
            // consolidated ones are upserted.
            reportIdsToDelete.forEach { database.softDeleteShiftReport(it) }
            consolidated.forEach { database.upsertShiftReport(it, pendingSync = true) }
            cachedReports = null
            // The other repositories are told that their rows changed underneath them.
            RideHistoryRepository.notifyExternalSyncUpdate()
            ExtraEarningsRepository.notifyExternalSyncUpdate()
            ExpensesRepository.notifyExternalSyncUpdate()
        }
        // The rebuild runs on every call, even when nothing was consolidated; the return value is
        // the number of remapped report ids.
        recalculateReportsFromHistory(context)
        return remap.size
    }

    /**
     * Valor total em corridas ACEITAS + ganhos extras desta jornada ainda aberta
     * (antes do fechamento/relatório), arredondado a centavos.
     */
    fun getCurrentShiftLiveRevenue(context: Context): Double {
        // Not synchronized. State and reports are read through separate synchronized calls, so a
        // change made between those calls can be seen.
        val current = getActiveState(context)
        if (current.status == ShiftStatus.OFF) return 0.0
        val shiftId = current.shiftId ?: return 0.0
        val knownShiftIds = listReports(context).map { it.id }.filter { it != shiftId }.toSet()
        val nowMs = System.currentTimeMillis()
        val startMs = current.startedAtMs.takeIf { it > 0L } ?: nowMs
        val dayStartMs = dayBoundsForTimestamp(startMs).first
        // Uses the same selectors as endShiftAndSaveReport, with the current time as the end, so
        // the live figure gathers what closing now would gather.
        val rides = ShiftMetricsCalculator.selectRidesForClosingShift(
            shiftId = shiftId,
            dayStartMs = dayStartMs,
            endedAtMs = nowMs,
            allRides = RideHistoryRepository.listAll(context),
            otherSavedReportIds = knownShiftIds
        )
        val extras = ShiftMetricsCalculator.selectExtrasForClosingShift(
            shiftId = shiftId,
            dayStartMs = dayStartMs,
            endedAtMs = nowMs,
            allExtras = ExtraEarningsRepository.listAll(context),
            otherSavedReportIds = knownShiftIds
        )
        // Only rides whose decision is "ACEITA" count, and a null offerValue counts as 0.
        val ridesTotal = rides
            .filter { it.decision == "ACEITA" }
            .sumOf { it.offerValue ?: 0.0 }
        val extrasTotal = extras.sumOf { it.amountBrl }
        // Rounds to cents. For example, 12.3456 becomes 1234.56, roundToInt gives 1235, and
        // dividing by 100 gives 12.35.
        return ((ridesTotal + extrasTotal) * 100.0).roundToInt() / 100.0
    }

    /** Corridas aceitas + ganhos extras do dia. */
    fun getTodayTotalRevenueSummary(context: Context): DailyTotalRevenueSummary {
        // Combines today's accepted-ride summary and today's extra-earnings summary into one
        // value.
        val rides = RideHistoryRepository.getTodayAcceptedSummary(context)
        val extras = ExtraEarningsRepository.getTodaySummary(context)
        return DailyTotalRevenueSummary(
            acceptedRidesCount = rides.acceptedCount,
            ridesRevenueBrl = rides.totalRevenueBrl,
            extraCount = extras.count,
            extraRevenueBrl = extras.totalBrl
        )
    }

    /**
     * Same combination as getTodayTotalRevenueSummary, but for the day named by dayKey, which is
     * passed on unchanged to both repositories.
     */
    fun getTotalRevenueSummaryForDayKey(context: Context, dayKey: String?): DailyTotalRevenueSummary {
        val rides = RideHistoryRepository.getAcceptedSummaryForDayKey(context, dayKey)
        val extras = ExtraEarningsRepository.getSummaryForDayKey(context, dayKey)
        return DailyTotalRevenueSummary(
            acceptedRidesCount = rides.acceptedCount,
            ridesRevenueBrl = rides.totalRevenueBrl,
            extraCount = extras.count,
            extraRevenueBrl = extras.totalBrl
        )
    }

    fun getLatestReportOfToday(context: Context, nowMs: Long = System.currentTimeMillis()): ShiftReport? {
        // The window runs from local midnight to the next midnight, and its end is excluded.
        val (startMs, endMs) = dayBoundsForTimestamp(nowMs)
        // Returns the first match in the order listReports gives; it does not sort by end time.
        return listReports(context).firstOrNull { it.endedAtMs in startMs until endMs }
    }

    /**
     * Reconstrói os relatórios a partir do histórico: corridas, ganhos extras e despesas sem
     * relatório conhecido são atribuídos ao relatório cujo intervalo no dia civil os contém.
     */
    @Synchronized
    fun recalculateReportsFromHistory(context: Context) {
        val reports = listReports(context)
        if (reports.isEmpty()) return
        val rides = RideHistoryRepository.listAll(context)
        val extras = ExtraEarningsRepository.listAll(context)
        val expenses = ExpensesRepository.listAll(context)
        val activeState = getActiveState(context)
        // The id of the open shift, or null when the shift is OFF.
        val activeShiftId = activeState.takeIf { it.status != ShiftStatus.OFF }?.shiftId
        // The day key of the open shift's start; it stays null when the shift is OFF or has no
        // start time.
        val activeDayKey = activeState
            .takeIf { it.status != ShiftStatus.OFF && it.startedAtMs > 0L }
            ?.let { dayKeyForTimestamp(it.startedAtMs) }
        val knownReportIds = reports.map { it.id }.toSet()
        // Items already tagged with a known report or the open shift are claimed up front. The
        // time-window rule can then take only items that are untagged or tagged with an unknown
        // id.
        val claimedRideIds = rides
            .filter { it.shiftId != null && (it.shiftId in knownReportIds || it.shiftId == activeShiftId) }
            .map { it.id }
            .toMutableSet()
        val claimedExtraIds = extras
            .filter { it.shiftId != null && (it.shiftId in knownReportIds || it.shiftId == activeShiftId) }
            .map { it.id }
            .toMutableSet()
        val claimedExpenseIds = expenses
            .filter { it.shiftId != null && (it.shiftId in knownReportIds || it.shiftId == activeShiftId) }
            .map { it.id }
            .toMutableSet()
        // Reports are handled in order of end time, so earlier reports claim untagged items first.
        val sortedReports = reports.sortedBy { it.endedAtMs }
        // Último relatório do dia (ordem cronológica) — único com janela até 23:59 sem jornada aberta.
        val lastReportIdByDay = sortedReports
            .groupBy { dayKeyForTimestamp(it.endedAtMs) }
            .mapValues { (_, dayReports) -> dayReports.last().id }

        var anyChanged = false
        val updatedReports = linkedMapOf<String, ShiftReport>()
        for (report in sortedReports) {
            val dayKey = dayKeyForTimestamp(report.endedAtMs)
            val (dayStartMs, dayEndMs) = dayBoundsForTimestamp(report.endedAtMs)
            // Último relatório do dia sem jornada aberta: reconcilia tudo até 23:59 do dia civil.
            val isLastReportOfDayWithoutActive = lastReportIdByDay[dayKey] == report.id &&
                activeDayKey != dayKey
            // For example, take reports ending at 10:00 and at 18:00 on a day with no open shift.
            // An untagged ride at 09:00 goes to the first report. Rides at 12:00 and 20:00 go to
            // the second, because its window runs from midnight to the next midnight.
            // dayEndMs is the next midnight, which belongs to the next day, so it is excluded.
            val endBound = if (isLastReportOfDayWithoutActive) dayEndMs - 1 else report.endedAtMs
            val ridesForReport = rides.filter { ride ->
                ride.shiftId == report.id ||
                    (ride.id !in claimedRideIds && ride.timestampMs in dayStartMs..endBound)
            }
            val extrasForReport = extras.filter { extra ->
                extra.shiftId == report.id ||
                    (extra.id !in claimedExtraIds && extra.timestampMs in dayStartMs..endBound)
            }
            val expensesForReport = expenses.filter { expense ->
                expense.shiftId == report.id ||
                    (expense.id !in claimedExpenseIds && expense.timestampMs in dayStartMs..endBound)
            }
            // Recording each claim stops a later report from taking the same item again.
            claimedRideIds.addAll(ridesForReport.map { it.id })
            claimedExtraIds.addAll(extrasForReport.map { it.id })
            claimedExpenseIds.addAll(expensesForReport.map { it.id })
            val rebuilt = if (ridesForReport.isEmpty() && extrasForReport.isEmpty() && expensesForReport.isEmpty()) {
                // Sem histórico no intervalo: zera as despesas do relatório.
                if (report.expensesCount == 0 && report.expensesBrl == 0.0) {
                    report
                } else {
                    report.copy(expensesCount = 0, expensesBrl = 0.0)
                }
            } else {
                // Rebuilds the report's figures from the items that were gathered for it.
                ShiftMetricsCalculator.rebuildReportWithRides(report, ridesForReport, extrasForReport, expensesForReport)
            }
            // Data-class equality decides whether the report changed.
            if (rebuilt != report) anyChanged = true
            updatedReports[report.id] = rebuilt
        }
        if (anyChanged) {
            val database = WelnoTixLocalDatabase.getInstance(context)
            // Only reports that actually changed are written.
            reports.forEach { original ->
                val updated = updatedReports[original.id] ?: return@forEach
                if (updated != original) database.upsertShiftReport(updated, pendingSync = true)
            }
            cachedReports = null
            // Agenda o envio dos relatórios alterados para a nuvem.
            CloudSyncManager.scheduleBackgroundPush(context)
        }
    }

    /**
     * Relatórios ativos, mantidos em cache em memória até a próxima invalidação.
     */
    @Synchronized
    fun listReports(context: Context): List<ShiftReport> {
        // Returns the cached list instance until something sets cachedReports to null.
        cachedReports?.let { return it }
        val list = WelnoTixLocalDatabase.getInstance(context).listActiveShiftReports()
        cachedReports = list
        return list
    }

    /**
     * Seleciona as despesas que pertencem ao relatório informado.
     */
    fun resolveExpensesForReport(context: Context, report: ShiftReport): List<DriverExpense> {
        // Delegates the choice to ShiftMetricsCalculator, which gets all expenses, the active
        // reports and the current shift state; nothing here is cached.
        return ShiftMetricsCalculator.selectExpensesForReport(
            targetReport = report,
            allExpenses = ExpensesRepository.listAll(context),
            allSavedReports = listReports(context),
            activeShift = getActiveState(context)
        )
    }

    private fun dayBoundsForTimestamp(timestampMs: Long): Pair<Long, Long> {
        // Uses the default time zone. Adding one calendar day, rather than 86,400,000 ms, puts the
        // end at the next local midnight even on days that are not 24 hours long.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestampMs
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val start = calendar.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        val end = calendar.timeInMillis
        return start to end
    }

    private fun dayKeyForTimestamp(timestampMs: Long): String {
        // A new formatter is created on each call, so no SimpleDateFormat, which is not
        // thread-safe, is shared between threads. The default time zone matches
        // dayBoundsForTimestamp, so day keys and day bounds agree.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale("pt", "BR"))
        return formatter.format(Date(timestampMs))
    }

    private fun saveActiveState(context: Context, state: ActiveShiftState) {
        // The cache is updated before the write. apply() writes to disk asynchronously, but
        // readers in memory see the new state at once.
        cachedActiveState = state
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACTIVE_SHIFT, gson.toJson(state))
            .apply()
        // Listeners are called synchronously after every save, including saves whose state did not
        // change.
        listeners.forEach { it(state) }
    }
}
