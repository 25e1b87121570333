/*
 * Keeps the driver's expenses. Writes go to WelnoTixLocalDatabase, and reads come from an in-memory
 * list that every write or external sync notice sets to null, so the next listAll reloads it.
 * After each write, ShiftRepository rebuilds its reports, CloudSyncManager schedules a push and
 * listeners run, in that order. Summary helpers filter by a time range or a yyyy-MM-dd day key and
 * total the amounts in cents.
 */
package com.welnotix.offerreader.data

import android.content.Context
import com.welnotix.offerreader.sync.CloudSyncManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt

object ExpensesRepository {
    /**
     * The first entry is the fallback when addExpense or updateExpense gets a blank category.
     */
    val DEFAULT_CATEGORIES = listOf(
        "Combustível",
        "Lavagem",
        "Manutenção",
        "Alimentação",
        "Pedágio / Estac.",
        "Outra despesa"
    )

    @Volatile
    private var cachedExpenses: List<DriverExpense>? = null

    /**
     * Copy-on-write, so listeners may be added or removed while notifyListeners iterates.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    fun addListener(listener: () -> Unit) { listeners.add(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }

    /**
     * Called when sync changes the database outside this object; clearing the cache makes the next
     * listAll read fresh rows. The clear waits for a listAll in progress, which would otherwise
     * cache rows read before the sync.
     */
    fun notifyExternalSyncUpdate() {
        synchronized(this) { cachedExpenses = null }
        notifyListeners()
    }

    @Synchronized
    fun listAll(context: Context): List<DriverExpense> {
        cachedExpenses?.let { return it }
        
        val loaded = WelnoTixLocalDatabase.getInstance(context).listActiveExpenses()
        cachedExpenses = loaded
        return loaded
    }

    @Synchronized
    fun addExpense(
        context: Context,
        amountBrl: Double,
        category: String,
        description: String = "",
        timestampMs: Long = System.currentTimeMillis()
    ): DriverExpense? {
        // NaN, infinite, zero and negative amounts return null before anything is stored.
        if (amountBrl.isNaN() || amountBrl.isInfinite() || amountBrl <= 0.0) return null
        // Rounds to cents, e.g. 10.456 becomes 1045.6, then 1046, then 10.46.
        val roundedAmount = (amountBrl * 100.0).roundToInt() / 100.0
        // The expense is tied to the current shift only when its status is not OFF; otherwise
        // shiftId stays null.
        val activeShiftState = ShiftRepository.getActiveState(context).takeIf { it.status != ShiftStatus.OFF }
        val entry = DriverExpense(
            id = "exp_" + UUID.randomUUID().toString(),
            timestampMs = timestampMs,
            shiftId = activeShiftState?.shiftId,
            category = category.trim().ifBlank { DEFAULT_CATEGORIES.first() },
            description = description.trim(),
            amountBrl = roundedAmount
        )
        // Stored as dirty, and the cache is cleared before reports are rebuilt and listeners run,
        // so later listAll calls include the row.
        WelnoTixLocalDatabase.getInstance(context).upsertExpense(entry, pendingSync = true)
        cachedExpenses = null
        ShiftRepository.recalculateReportsFromHistory(context)
        CloudSyncManager.scheduleBackgroundPush(context)
        notifyListeners()
        return entry
    }

    @Synchronized
    fun updateExpense(
        context: Context,
        id: String,
        amountBrl: Double,
        category: String,
        description: String
    ): DriverExpense? {
        if (amountBrl.isNaN() || amountBrl.isInfinite() || amountBrl <= 0.0) return null
        val roundedAmount = (amountBrl * 100.0).roundToInt() / 100.0
        val db = WelnoTixLocalDatabase.getInstance(context)
        // An unknown id returns null; copy keeps the id, timestamp and shiftId unchanged.
        val existing = db.findExpenseById(id) ?: return null
        val updatedExpense = existing.copy(
            amountBrl = roundedAmount,
            category = category.trim().ifBlank { DEFAULT_CATEGORIES.first() },
            description = description.trim()
        )
        db.upsertExpense(updatedExpense, pendingSync = true)
        cachedExpenses = null
        ShiftRepository.recalculateReportsFromHistory(context)
        CloudSyncManager.scheduleBackgroundPush(context)
        notifyListeners()
        return updatedExpense
    }

    @Synchronized
    fun deleteExpense(context: Context, id: String): Boolean {
        // When softDeleteExpense reports false, nothing else runs: the cache, reports, sync and
        // listeners are left as they were.
        val success = WelnoTixLocalDatabase.getInstance(context).softDeleteExpense(id)
        if (success) {
            cachedExpenses = null
            ShiftRepository.recalculateReportsFromHistory(context)
            CloudSyncManager.scheduleBackgroundPush(context)
            notifyListeners()
        }
        return success
    }

    @Synchronized
    fun assignShiftIdToExpenses(
        context: Context,
        expenseIds: Set<String>,
        shiftId: String
    ) {
        if (expenseIds.isEmpty()) return
        val db = WelnoTixLocalDatabase.getInstance(context)
        var updated = false
        // Reads the database, not the cache, and fills in only listed expenses that have no
        // shiftId yet, so existing links are kept.
        for (expense in db.listActiveExpenses()) {
            if (!expenseIds.contains(expense.id) || expense.shiftId != null) continue
            db.upsertExpense(expense.copy(shiftId = shiftId), pendingSync = true)
            updated = true
        }
        // The cache, sync and listeners are touched only if at least one expense changed.
        if (updated) {
            cachedExpenses = null
            CloudSyncManager.scheduleBackgroundPush(context)
            notifyListeners()
        }
    }

    fun calculateSummaryForRange(
        items: List<DriverExpense>,
        startInclusiveMs: Long,
        endExclusiveMs: Long
    ): DailyExpenseSummary {
        // The range is half-open: an expense at startInclusiveMs counts, but one at endExclusiveMs
        // does not. No match gives count 0 and total 0.0.
        val list = items.filter {
            it.timestampMs >= startInclusiveMs && it.timestampMs < endExclusiveMs
        }
        val count = list.size
        val sum = list.sumOf { it.amountBrl }
        val roundedSum = (sum * 100.0).roundToInt() / 100.0
        return DailyExpenseSummary(count = count, totalBrl = roundedSum)
    }

    fun listForDayKey(context: Context, dayKey: String?): List<DriverExpense> {
        val items = listAll(context)
        // Timestamps are formatted in the default time zone, so a key matches only as exact
        // zero-padded yyyy-MM-dd text; a null or blank key means today.
        val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale("pt", "BR"))
        val targetDayKey = dayKey?.takeIf { it.isNotBlank() } ?: dayFormat.format(Date())
        
        return items.filter {
            dayFormat.format(Date(it.timestampMs)) == targetDayKey
        }
    }

    fun getTodaySummary(context: Context, nowMs: Long = System.currentTimeMillis()): DailyExpenseSummary {
        val calendar = Calendar.getInstance().apply { timeInMillis = nowMs }
        // Local midnight plus one calendar day bounds today, even on days that daylight saving
        // makes shorter or longer than 24 hours.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val startOfDay = calendar.timeInMillis
        
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        val startOfNextDay = calendar.timeInMillis

        return calculateSummaryForRange(listAll(context), startOfDay, startOfNextDay)
    }

    fun getSummaryForDayKey(context: Context, dayKey: String?): DailyExpenseSummary {
        val filtered = listForDayKey(context, dayKey)
        val sum = filtered.sumOf { it.amountBrl }
        val roundedSum = (sum * 100.0).roundToInt() / 100.0
        return DailyExpenseSummary(count = filtered.size, totalBrl = roundedSum)
    }

    /**
     * Runs each listener on the calling thread; from the write methods this happens while the
     * object's lock is still held.
     */
    private fun notifyListeners() {
        for (listener in listeners) {
            listener()
        }
    }
}
