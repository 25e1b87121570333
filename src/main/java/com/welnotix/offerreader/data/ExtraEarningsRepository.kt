/*
 * Stores extra earnings that the driver records by hand, such as tips, private rides and
 * cancellation fees, in the local database, and keeps the active list cached in memory. Every
 * change follows the same chain: write the row marked sync-dirty, clear the cache, recalculate
 * shift reports, schedule a background cloud push and notify listeners. Cancellation fees use an
 * id derived from the ride, so saving a fee for the same ride again replaces the earlier one.
 * Summaries count and total the entries whose timestamps fall inside one local calendar day.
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

object ExtraEarningsRepository {

    /**
     * Also appears in DEFAULT_CATEGORIES, so the user can pick it by hand as well as through the
     * per-ride fee path.
     */
    const val CATEGORY_CANCELLATION_FEE = "Taxa de cancelamento"
    private const val CANCEL_FEE_ID_PREFIX = "cancel_fee_"

    private const val PREFS_NAME = "welnotix_extra_earnings_store"
    private const val KEY_EXTRAS = "extra_earnings_json"
    private const val MAX_EXTRAS = 300

    /**
     * The first entry is the fallback whenever a caller passes a blank category.
     */
    val DEFAULT_CATEGORIES = listOf(
        "Corrida particular",
        "Gorjeta / Caixinha",
        CATEGORY_CANCELLATION_FEE,
        "Outro app (99/InDrive)",
        "Outro ganho"
    )

    /**
     * Copy-on-write iteration walks a snapshot, so a listener may add or remove listeners while
     * being notified without a concurrent-modification failure.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Null means stale. notifyExternalSyncUpdate clears it under the object's lock, so a listAll
     * already reading the database cannot store its older rows after the clear.
     */
    @Volatile private var cachedExtras: List<ExtraEarning>? = null

    // Deterministic id so each ride has at most one cancellation fee entry.
    fun cancellationFeeIdForRide(rideId: String): String =
        "$CANCEL_FEE_ID_PREFIX$rideId"

    /**
     * For example, platform "P", category "C" and offer 15.5 give "P C (oferta R$ 15,50)". With a
     * blank platform and category and no offer, the result is "Corrida cancelada".
     */
    fun buildCancellationFeeDescription(
        platform: String,
        category: String?,
        offerValue: Double?
    ): String {
        val base = listOfNotNull(
            platform.trim().takeIf { it.isNotBlank() },
            category?.trim()?.takeIf { it.isNotBlank() }
        ).joinToString(" ")
        // A null, zero or negative offer adds no suffix at all.
        val value = offerValue?.takeIf { it > 0.0 }?.let {
            " (oferta R$ ${"%.2f".format(it).replace('.', ',')})"
        }.orEmpty()
        return "${base.ifBlank { "Corrida cancelada" }}$value".trim()
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Called after sync changes rows elsewhere. The next listAll then rereads the database.
     */
    fun notifyExternalSyncUpdate() {
        synchronized(this) { cachedExtras = null }
        notifyListeners()
    }

    /**
     * Returns the same list instance until some change clears the cache. Every mutator
     * synchronizes on this object, so reads and writes never interleave.
     */
    @Synchronized
    fun listAll(context: Context): List<ExtraEarning> {
        cachedExtras?.let { return it }

        val records = WelnoTixLocalDatabase.getInstance(context).listActiveExtras()
        cachedExtras = records
        return records
    }

    @Synchronized
    fun addExtra(
        context: Context,
        amountBrl: Double,
        category: String,
        description: String = "",
        timestampMs: Long = System.currentTimeMillis()
    ): ExtraEarning? {
        // NaN, infinite, zero or negative amounts return null before anything is written.
        if (amountBrl.isNaN() || amountBrl.isInfinite() || amountBrl <= 0.0) return null

        // Rounds to cents, for example 10.006 becomes 1000.6, then 1001, then 10.01.
        val roundedAmount = (amountBrl * 100).roundToInt() / 100.0
        // The entry joins the current shift only while its status is not OFF. Otherwise shiftId
        // stays null.
        val activeShiftId = ShiftRepository.getActiveState(context)
            .takeIf { it.status != ShiftStatus.OFF }
            ?.shiftId

        val record = ExtraEarning(
            id = UUID.randomUUID().toString(),
            timestampMs = timestampMs,
            shiftId = activeShiftId,
            category = category.trim().ifBlank { DEFAULT_CATEGORIES.first() },
            description = description.trim(),
            amountBrl = roundedAmount
        )

        WelnoTixLocalDatabase.getInstance(context).upsertExtra(
            item = record,
            pendingSync = true
        )
        // The cache is cleared before reports are recalculated and listeners run, so any listAll
        // they make sees the new row.
        cachedExtras = null
        ShiftRepository.recalculateReportsFromHistory(context)
        CloudSyncManager.scheduleBackgroundPush(context)
        notifyListeners()
        return record
    }

    @Synchronized
    fun updateExtra(
        context: Context,
        id: String,
        amountBrl: Double,
        category: String,
        description: String
    ): ExtraEarning? {
        if (amountBrl.isNaN() || amountBrl.isInfinite() || amountBrl <= 0.0) return null

        val roundedAmount = (amountBrl * 100).roundToInt() / 100.0
        val db = WelnoTixLocalDatabase.getInstance(context)

        // An unknown id returns null and writes nothing. The id, timestamp and shiftId of the
        // original entry are kept.
        val current = db.findExtraById(id) ?: return null
        val updated = current.copy(
            amountBrl = roundedAmount,
            category = category.trim().ifBlank { DEFAULT_CATEGORIES.first() },
            description = description.trim()
        )

        db.upsertExtra(updated, pendingSync = true)
        cachedExtras = null
        ShiftRepository.recalculateReportsFromHistory(context)
        CloudSyncManager.scheduleBackgroundPush(context)
        notifyListeners()
        return updated
    }

    @Synchronized
    fun deleteExtra(context: Context, id: String): Boolean {
        // Side effects run only when the database reports that a row was soft-deleted.
        val deleted = WelnoTixLocalDatabase.getInstance(context).softDeleteExtra(id)
        if (deleted) {
            cachedExtras = null
            ShiftRepository.recalculateReportsFromHistory(context)
            CloudSyncManager.scheduleBackgroundPush(context)
            notifyListeners()
        }
        return deleted
    }

    fun findCancellationFeeForRide(context: Context, rideId: String): ExtraEarning? {
        val targetId = cancellationFeeIdForRide(rideId)
        return listAll(context).firstOrNull { it.id == targetId }
    }

    @Synchronized
    fun upsertCancellationFeeForRide(
        context: Context,
        ride: RideHistoryItem,
        feeBrl: Double
    ): ExtraEarning? {
        val id = cancellationFeeIdForRide(ride.id)
        // A fee that is not a positive number removes any existing fee for the ride. The nested
        // deleteExtra call takes the same monitor again, which JVM monitors allow because they are
        // reentrant.
        if (feeBrl.isNaN() || feeBrl.isInfinite() || feeBrl <= 0.0) {
            deleteExtra(context, id)
            return null
        }

        val roundedFee = (feeBrl * 100).roundToInt() / 100.0
        val activeShiftId = ShiftRepository.getActiveState(context)
            .takeIf { it.status != ShiftStatus.OFF }
            ?.shiftId

        val record = ExtraEarning(
            id = id,
            timestampMs = ride.timestampMs,
            shiftId = ride.shiftId ?: activeShiftId,
            category = CATEGORY_CANCELLATION_FEE,
            description = buildCancellationFeeDescription(
                platform = ride.platform,
                category = ride.category,
                offerValue = ride.offerValue
            ),
            amountBrl = roundedFee
        )

        // Passing deleted = false brings back a fee with this id that was soft-deleted earlier.
        WelnoTixLocalDatabase.getInstance(context).upsertExtra(
            item = record,
            deleted = false,
            pendingSync = true
        )
        cachedExtras = null
        ShiftRepository.recalculateReportsFromHistory(context)
        CloudSyncManager.scheduleBackgroundPush(context)
        notifyListeners()
        return record
    }

    @Synchronized
    fun removeCancellationFeeForRide(context: Context, rideId: String): Boolean {
        return deleteExtra(context, cancellationFeeIdForRide(rideId))
    }

    @Synchronized
    fun assignShiftIdToExtras(context: Context, extraIds: Set<String>, shiftId: String) {
        // An empty set returns at once and writes nothing.
        if (extraIds.isEmpty()) return

        val db = WelnoTixLocalDatabase.getInstance(context)
        var changed = false
        extraIds.forEach { id ->
            val record = db.findExtraById(id) ?: return@forEach
            if (record.shiftId != shiftId) {
                db.upsertExtra(record.copy(shiftId = shiftId), pendingSync = true)
                changed = true
            }
        }

        // Unlike the other mutators, this one does not recalculate reports or notify listeners. It
        // only clears the cache and schedules a push, and only when at least one row changed.
        if (changed) {
            cachedExtras = null
            CloudSyncManager.scheduleBackgroundPush(context)
        }
    }

    fun calculateSummaryForRange(
        items: List<ExtraEarning>,
        startInclusiveMs: Long,
        endExclusiveMs: Long
    ): DailyExtraSummary {
        // The window is half-open, so an entry at exactly endExclusiveMs falls into the next
        // range.
        val filtered = items.filter { it.timestampMs >= startInclusiveMs && it.timestampMs < endExclusiveMs }
        val rawTotal = filtered.sumOf { it.amountBrl }
        val totalBrl = (rawTotal * 100).roundToInt() / 100.0
        return DailyExtraSummary(count = filtered.size, totalBrl = totalBrl)
    }

    fun listForDayKey(context: Context, dayKey: String?): List<ExtraEarning> {
        val items = listAll(context)
        val format = SimpleDateFormat("yyyy-MM-dd", Locale("pt", "BR"))
        // A null or blank key means today. Keys are compared as yyyy-MM-dd strings in the device's
        // default time zone.
        val targetKey = dayKey?.takeIf { it.isNotBlank() } ?: format.format(Date())
        return items.filter { format.format(Date(it.timestampMs)) == targetKey }
    }

    fun getTodaySummary(context: Context, nowMs: Long = System.currentTimeMillis()): DailyExtraSummary {
        // The window starts at local midnight of nowMs. Adding one calendar day, rather than a
        // fixed 24 hours, keeps the window correct on days when clocks shift.
        val cal = Calendar.getInstance().apply { timeInMillis = nowMs }
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val start = cal.timeInMillis
        cal.add(Calendar.DAY_OF_YEAR, 1)
        val end = cal.timeInMillis
        return calculateSummaryForRange(listAll(context), start, end)
    }

    /**
     * Applies the same cent rounding as calculateSummaryForRange, but chooses the entries by
     * day-key string instead of by a millisecond window.
     */
    fun getSummaryForDayKey(context: Context, dayKey: String?): DailyExtraSummary {
        val items = listForDayKey(context, dayKey)
        val total = items.sumOf { it.amountBrl }
        return DailyExtraSummary(
            count = items.size,
            totalBrl = (total * 100).roundToInt() / 100.0
        )
    }

    /**
     * Listeners run on the caller's thread. When called from the mutators, they run while the
     * object's lock is still held.
     */
    private fun notifyListeners() {
        listeners.forEach { it.invoke() }
    }
}
