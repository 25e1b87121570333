/*
 * Keeps the driver's ride-offer history and edits it, using WelnoTixLocalDatabase as the store and
 * a lazily filled in-memory list as a read cache. Every write follows the same sequence: upsert
 * the row with dirty = true, clear cachedRides, schedule a CloudSyncManager background push, and
 * call the registered listeners. Writes that change money or decisions also update
 * ExtraEarningsRepository and rebuild shift reports through ShiftRepository. Reads such as the
 * daily summaries, the payment breakdown and the latest accepted ride go through listAll. The
 * summaries compare a ride's timestamp with calendar days in the device's default time zone.
 */
package com.welnotix.offerreader.data

import android.content.Context
import com.google.gson.Gson
import com.welnotix.offerreader.core.calculator.DriverFinancialConfig
import com.welnotix.offerreader.core.calculator.ProfitabilityCalculator
import com.welnotix.offerreader.core.calculator.ProfitabilityClassification
import com.welnotix.offerreader.core.model.RideOffer
import com.welnotix.offerreader.engine.AnalyzedOfferEvent
import com.welnotix.offerreader.sync.CloudSyncManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt

object RideHistoryRepository {
    private const val PREFS_NAME = "welnotix_ride_history"
    private const val KEY_ITEMS = "history_items_json"
    private const val MAX_ITEMS = 200

    private val gson = Gson()

    /**
     * Null means the next listAll must reload from the database; each write sets it to null rather
     * than patching the list, so the cache never holds a partly updated copy.
     */
    @Volatile
    private var cachedRides: List<RideHistoryItem>? = null

    /**
     * Copy-on-write lets a listener add or remove listeners while notifyListeners is looping
     * without breaking the loop. Removal matches by equality, so the same lambda instance passed
     * to addListener must be passed here.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Returns the cached list when there is one; otherwise it loads the active rides, stores them
     * and returns them. Callers see the database order, and the list stays the same until some
     * write clears it.
     */
    @Synchronized
    fun listAll(context: Context): List<RideHistoryItem> {
        cachedRides?.let { return it }
        val sqliteItems = WelnoTixLocalDatabase.getInstance(context).listActiveRides()
        cachedRides = sqliteItems
        return sqliteItems
    }

    /**
     * For changes made outside this object, such as a cloud pull: clearing the cache makes the
     * next listAll reload, and then listeners are told. The clear takes the object lock, so a
     * listAll already loading rows cannot cache them after it.
     */
    fun notifyExternalSyncUpdate() {
        synchronized(this) { cachedRides = null }
        notifyListeners()
    }

    /**
     * Builds a new PENDENTE ride from an analysed offer. A null or blank fixedId is replaced by a
     * random UUID.
     */
    @Synchronized
    fun recordOffer(context: Context, event: AnalyzedOfferEvent, fixedId: String? = null): RideHistoryItem {
        val offer = event.readResult.offer
        val metadata = event.readResult.metadata
        val profitability = event.profitability

        // A ride is tied to a shift only while the shift status is not OFF; otherwise shiftId
        // stays null.
        val activeShiftState = ShiftRepository.getActiveState(context).takeIf { it.status != ShiftStatus.OFF }
        val currentShiftId = activeShiftState?.shiftId

        // The calculator's offerValue wins over the raw offer value. A missing category is derived
        // from the screen model id. originalOfferValue starts null because no manual adjustment
        // has happened yet.
        val item = RideHistoryItem(
            id = fixedId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
            timestampMs = event.timestampMs,
            shiftId = currentShiftId,
            platform = offer.platform,
            category = metadata.category ?: inferCategoryFromModel(metadata.screenModelId),
            screenModelId = metadata.screenModelId,
            hasMultipleStops = metadata.hasMultipleStops,
            offerValue = profitability.offerValue ?: offer.offerValue,
            originalOfferValue = null,
            pickupDistanceKm = offer.pickupDistanceKm,
            tripDistanceKm = offer.tripDistanceKm,
            operationalDistanceKm = profitability.operationalDistanceKm,
            pickupTimeMinutes = offer.pickupTimeMinutes,
            tripTimeMinutes = offer.tripTimeMinutes,
            totalTimeMinutes = profitability.totalTimeMinutes,
            fuelCost = profitability.fuelCost,
            totalEstimatedCost = profitability.totalEstimatedCost,
            estimatedProfit = profitability.estimatedProfit,
            profitMarginPercent = profitability.profitMarginPercent,
            grossEarningsPerKm = profitability.grossEarningsPerKm,
            grossEarningsPerHour = profitability.grossEarningsPerHour,
            netEarningsPerKm = profitability.netEarningsPerKm,
            netEarningsPerHour = profitability.netEarningsPerHour,
            passengerRating = metadata.passengerRating,
            passengerRatingsCount = metadata.passengerRatingsCount,
            origin = offer.origin,
            destination = offer.destination,
            classification = profitability.classification.name,
            decision = "PENDENTE"
        )

        WelnoTixLocalDatabase.getInstance(context).upsertRide(
            item = item,
            pendingSync = true
        )
        cachedRides = null
        CloudSyncManager.scheduleBackgroundPush(context)
        notifyListeners()
        return item
    }

    /**
     * Returns false, and changes nothing, when the id is not found. Every decision except
     * CANCELADA removes any cancellation fee recorded for the ride, and reports are rebuilt after
     * the fee change.
     */
    @Synchronized
    fun updateDecision(context: Context, id: String, decision: String): Boolean {
        val db = WelnoTixLocalDatabase.getInstance(context)
        val existing = db.findRideById(id) ?: return false
        db.upsertRide(existing.copy(decision = decision), pendingSync = true)
        cachedRides = null
        if (decision != "CANCELADA") {
            ExtraEarningsRepository.removeCancellationFeeForRide(context, id)
        }
        ShiftRepository.recalculateReportsFromHistory(context)
        CloudSyncManager.scheduleBackgroundPush(context)
        notifyListeners()
        return true
    }

    /**
     * Pressing the same decision twice clears it. If the ride is ACEITA and the target is ACEITA,
     * the result is PENDENTE; if the ride is PENDENTE and the target is ACEITA, the result is
     * ACEITA. Returns the stored decision, or null for an unknown id.
     */
    @Synchronized
    fun toggleDecision(context: Context, id: String, targetDecision: String): String? {
        val db = WelnoTixLocalDatabase.getInstance(context)
        val existing = db.findRideById(id) ?: return null
        val newDecision = if (existing.decision == targetDecision) {
            "PENDENTE"
        } else {
            targetDecision
        }
        db.upsertRide(existing.copy(decision = newDecision), pendingSync = true)
        cachedRides = null
        if (newDecision != "CANCELADA") {
            ExtraEarningsRepository.removeCancellationFeeForRide(context, id)
        }
        ShiftRepository.recalculateReportsFromHistory(context)
        CloudSyncManager.scheduleBackgroundPush(context)
        notifyListeners()
        return newDecision
    }

    /**
     * The ride is saved as CANCELADA before the fee step, so the fee entry is built from the
     * cancelled copy. The report rebuild runs only after both writes.
     */
    @Synchronized
    fun cancelRideWithFee(context: Context, id: String, cancellationFeeBrl: Double?): RideHistoryItem? {
        val db = WelnoTixLocalDatabase.getInstance(context)
        val existing = db.findRideById(id) ?: return null
        val cancelledRide = existing.copy(decision = "CANCELADA")
        
        db.upsertRide(cancelledRide, pendingSync = true)
        cachedRides = null
        
        // Only a finite fee above zero is stored. A null, NaN, infinite, zero or negative fee
        // removes any existing fee, so passing 0.0 clears a fee recorded earlier.
        if (cancellationFeeBrl != null && !cancellationFeeBrl.isNaN() && !cancellationFeeBrl.isInfinite() && cancellationFeeBrl > 0.0) {
            ExtraEarningsRepository.upsertCancellationFeeForRide(context, cancelledRide, cancellationFeeBrl)
        } else {
            ExtraEarningsRepository.removeCancellationFeeForRide(context, id)
        }
        
        ShiftRepository.recalculateReportsFromHistory(context)
        CloudSyncManager.scheduleBackgroundPush(context)
        notifyListeners()
        return cancelledRide
    }

    /**
     * Sets one normalised payment method and wipes all four split fields, so a ride that was MISTO
     * becomes a single-method ride.
     */
    @Synchronized
    fun updatePaymentMethod(context: Context, id: String, method: String): RideHistoryItem? {
        val db = WelnoTixLocalDatabase.getInstance(context)
        val existing = db.findRideById(id) ?: return null
        
        val cleanMethod = RidePaymentMethod.normalizeSingle(method)
        val updatedItem = existing.copy(
            paymentMethod = cleanMethod,
            splitFirstMethod = null,
            splitFirstAmountBrl = null,
            splitSecondMethod = null,
            splitSecondAmountBrl = null
        )
        
        db.upsertRide(updatedItem, pendingSync = true)
        cachedRides = null
        CloudSyncManager.scheduleBackgroundPush(context)
        notifyListeners()
        return updatedItem
    }

    /**
     * Returns null for an unknown id or a rejected split; otherwise returns the saved row.
     */
    @Synchronized
    fun updatePaymentSplit(
        context: Context,
        id: String,
        firstMethod: String,
        firstAmountBrl: Double,
        secondMethod: String
    ): RideHistoryItem? {
        val db = WelnoTixLocalDatabase.getInstance(context)
        val existing = db.findRideById(id) ?: return null
        
        // A ride with no offer value is split against 0.0.
        val totalOffer = existing.offerValue ?: 0.0
        val calculation = RidePaymentCalculator.calculateSplit(
            totalBrl = totalOffer,
            firstMethodRaw = firstMethod,
            firstAmountRaw = firstAmountBrl,
            secondMethodRaw = secondMethod
        )
        
        // Rejects splits whose amounts exceed the total. A split that is not valid is still
        // accepted when the calculator reports that the first method covers the whole value.
        if (calculation.exceedsTotal || (!calculation.isValidSplit && !calculation.isFullFirstMethod)) {
            return null
        }
        
        // When the first method covers the whole value, it is stored as a plain method with no
        // split fields, not as MISTO.
        val updatedItem = if (calculation.isFullFirstMethod) {
            existing.copy(
                paymentMethod = calculation.firstMethod,
                splitFirstMethod = null,
                splitFirstAmountBrl = null,
                splitSecondMethod = null,
                splitSecondAmountBrl = null
            )
        } else {
            existing.copy(
                paymentMethod = "MISTO",
                splitFirstMethod = calculation.firstMethod,
                splitFirstAmountBrl = calculation.firstAmountBrl,
                splitSecondMethod = calculation.secondMethod,
                splitSecondAmountBrl = calculation.secondAmountBrl
            )
        }
        
        db.upsertRide(updatedItem, pendingSync = true)
        cachedRides = null
        CloudSyncManager.scheduleBackgroundPush(context)
        notifyListeners()
        return updatedItem
    }

    /** Resumo de formas (Pix x dinheiro etc.) só para corridas ACEITAS no dia calendário indicado. */
    fun getAcceptedPaymentBreakdownForDayKey(
        context: Context,
        dayKey: String?
    ): PaymentBreakdownSummary {
        // Each call creates its own formatter, because SimpleDateFormat keeps mutable state. A
        // null or blank dayKey means today, formatted the same way.
        val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale("pt", "BR"))
        val targetDay = dayKey?.takeIf { it.isNotBlank() } ?: dayFormat.format(Date())
        val rides = listAll(context).filter { item ->
            dayFormat.format(Date(item.timestampMs)) == targetDay
        }
        return RidePaymentCalculator.summarizeAcceptedPayments(rides)
    }

    /**
     * NaN, infinite and negative values are rejected with null before any lookup. Zero is allowed.
     */
    @Synchronized
    fun updateOfferValueAndRecalculate(context: Context, id: String, newOfferValue: Double): RideHistoryItem? {
        if (newOfferValue.isNaN() || newOfferValue.isInfinite() || newOfferValue < 0.0) return null
        val db = WelnoTixLocalDatabase.getInstance(context)
        val existing = db.findRideById(id) ?: return null
        
        val prefs = WelnoTixPreferences(context)
        // Costs are recomputed with the financial config for the ride's own platform, not the
        // current one.
        val config = prefs.getFinancialConfigForPlatform(existing.platform)
        
        val updatedItem = recalculateItemWithNewOfferValue(existing, newOfferValue, config)
        db.upsertRide(updatedItem, pendingSync = true)
        cachedRides = null
        ShiftRepository.recalculateReportsFromHistory(context)
        CloudSyncManager.scheduleBackgroundPush(context)
        notifyListeners()
        return updatedItem
    }

    /**
     * Recomputes profitability for a new offer value from the stored distances and times, and
     * returns a copy. It does not write anything, so it can be called without a context.
     */
    fun recalculateItemWithNewOfferValue(item: RideHistoryItem, newOfferValue: Double, config: DriverFinancialConfig): RideHistoryItem {
        // Rounds to cents; 18.456 gives 1845.6, which rounds to 1846, giving 18.46.
        val roundedNewValue = (newOfferValue * 100.0).roundToInt() / 100.0
        
        // Original offer value tracking
        val originalValue = item.originalOfferValue ?: item.offerValue
        
        // Let's reconstruct the RideOffer from the item
        val pickupKm = item.pickupDistanceKm ?: 0.0
        // With no stored trip distance, the trip is the operational distance minus pickup, floored
        // at zero. For example, operational 12.5 km and pickup 2.5 km give 10.0 km; operational
        // 1.0 km and pickup 2.5 km give 0.0 km.
        val tripKm = item.tripDistanceKm ?: item.operationalDistanceKm?.let { (it - pickupKm).coerceAtLeast(0.0) }
        
        val pickupMin = item.pickupTimeMinutes ?: 0
        // The same reasoning applies to minutes: total 25 and pickup 7 give a trip of 18.
        val tripMin = item.tripTimeMinutes ?: item.totalTimeMinutes?.let { (it - pickupMin).coerceAtLeast(0) }
        
        val reconstructedOffer = RideOffer(
            platform = item.platform,
            offerValue = roundedNewValue,
            pickupDistanceKm = pickupKm,
            tripDistanceKm = tripKm,
            pickupTimeMinutes = pickupMin,
            tripTimeMinutes = tripMin,
            origin = item.origin,
            destination = item.destination,
            currency = "BRL",
            confidence = 1.0,
            captureMethod = "manual_adjustment",
            status = "validated"
        )
        
        // Apply calculator
        val profitability = ProfitabilityCalculator.calculate(
            offer = reconstructedOffer,
            config = config,
            hasMultipleStops = item.hasMultipleStops
        )
        
        // Falls back to the rounded input if the calculator returns no value.
        val recalculatedOfferValue = profitability.offerValue ?: roundedNewValue
        
        // Let's check payments splits
        var newPaymentMethod = RidePaymentMethod.normalize(item.paymentMethod)
        var firstMethod = item.splitFirstMethod
        var firstAmount = item.splitFirstAmountBrl
        var secondMethod = item.splitSecondMethod
        var secondAmount = item.splitSecondAmountBrl
        
        // A mixed payment is checked again against the new total, because the old first amount may
        // no longer fit. Missing methods default to PIX and DINHEIRO for the check.
        if (newPaymentMethod == "MISTO" && firstAmount != null) {
            // Check if split is still valid
            val calc = RidePaymentCalculator.calculateSplit(
                totalBrl = recalculatedOfferValue,
                firstMethodRaw = firstMethod ?: "PIX",
                firstAmountRaw = firstAmount,
                secondMethodRaw = secondMethod ?: "DINHEIRO"
            )
            // If the split no longer holds, the ride keeps only the first method returned by
            // calculateSplit, and all split amounts are cleared.
            if (!calc.isValidSplit) {
                // Reset split if invalid
                newPaymentMethod = calc.firstMethod
                firstMethod = null
                firstAmount = null
                secondMethod = null
                secondAmount = null
            } else {
                // A valid split takes the calculator's amounts, so the second amount follows the
                // new total.
                firstMethod = calc.firstMethod
                firstAmount = calc.firstAmountBrl
                secondMethod = calc.secondMethod
                secondAmount = calc.secondAmountBrl
            }
        }
        
        // originalOfferValue keeps the first pre-adjustment value across repeated edits, and
        // becomes null when the new value equals it. For example, an offer of 20.0 changed to 25.0
        // stores 20.0 as the original; changing it back to 20.0 clears the original.
        return item.copy(
            offerValue = recalculatedOfferValue,
            originalOfferValue = if (originalValue != null && originalValue != roundedNewValue) originalValue else null,
            operationalDistanceKm = profitability.operationalDistanceKm ?: item.operationalDistanceKm,
            totalTimeMinutes = profitability.totalTimeMinutes ?: item.totalTimeMinutes,
            fuelCost = profitability.fuelCost,
            totalEstimatedCost = profitability.totalEstimatedCost,
            estimatedProfit = profitability.estimatedProfit,
            profitMarginPercent = profitability.profitMarginPercent,
            grossEarningsPerKm = profitability.grossEarningsPerKm,
            grossEarningsPerHour = profitability.grossEarningsPerHour,
            netEarningsPerKm = profitability.netEarningsPerKm,
            netEarningsPerHour = profitability.netEarningsPerHour,
            classification = profitability.classification.name,
            paymentMethod = newPaymentMethod,
            splitFirstMethod = firstMethod,
            splitFirstAmountBrl = firstAmount,
            splitSecondMethod = secondMethod,
            splitSecondAmountBrl = secondAmount
        )
    }

    /**
     * Counts ACEITA rides in the half-open range [start, end) and sums their values, treating a
     * missing value as 0. A ride stamped exactly at endExclusiveMs falls into the next range.
     */
    fun calculateAcceptedSummaryForRange(
        items: List<RideHistoryItem>,
        startInclusiveMs: Long,
        endExclusiveMs: Long
    ): DailyAcceptedSummary {
        val accepted = items.filter { item ->
            item.decision == "ACEITA" && item.timestampMs >= startInclusiveMs && item.timestampMs < endExclusiveMs
        }
        val totalBrl = accepted.sumOf { it.offerValue ?: 0.0 }
        // The sum is rounded to cents once, after adding: 10.005 + 20.0 gives 30.005, which
        // becomes 3000.5, rounds to 3001, and gives 30.01.
        return DailyAcceptedSummary(
            acceptedCount = accepted.size,
            totalRevenueBrl = (totalBrl * 100.0).roundToInt() / 100.0
        )
    }

    fun getTodayAcceptedSummary(context: Context, nowMs: Long = System.currentTimeMillis()): DailyAcceptedSummary {
        // Moves nowMs back to local midnight. For example, 15:30 on a day gives 00:00 of the same
        // day.
        val start = Calendar.getInstance().apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val startMillis = start.timeInMillis
        // apply changes start itself, so startMillis has to be read before this line; the end is
        // the next local midnight.
        val endMillis = start.apply { add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis
        return calculateAcceptedSummaryForRange(listAll(context), startMillis, endMillis)
    }

    /**
     * Matches days by comparing yyyy-MM-dd strings. A dayKey in any other format matches nothing
     * and yields zero rides and 0.0.
     */
    fun getAcceptedSummaryForDayKey(context: Context, dayKey: String?): DailyAcceptedSummary {
        if (dayKey.isNullOrBlank()) {
            return getTodayAcceptedSummary(context)
        }
        val format = SimpleDateFormat("yyyy-MM-dd", Locale("pt", "BR"))
        val accepted = listAll(context).filter { item ->
            if (item.decision != "ACEITA") return@filter false
            format.format(Date(item.timestampMs)) == dayKey
        }
        val totalBrl = accepted.sumOf { it.offerValue ?: 0.0 }
        return DailyAcceptedSummary(
            acceptedCount = accepted.size,
            totalRevenueBrl = (totalBrl * 100.0).roundToInt() / 100.0
        )
    }

    /**
     * Reads straight from the database and skips the cache, so it sees writes that the cache may
     * not hold yet.
     */
    @Synchronized
    fun findById(context: Context, id: String): RideHistoryItem? {
        return WelnoTixLocalDatabase.getInstance(context).findRideById(id)
    }

    /**
     * Returns the first ride in listAll order that is ACEITA and at most maxAgeMs old. A timestamp
     * later than nowMs gives a negative age, which always passes the age check.
     */
    @Synchronized
    fun findLatestAcceptedRide(
        context: Context,
        maxAgeMs: Long,
        nowMs: Long = System.currentTimeMillis()
    ): RideHistoryItem? {
        return listAll(context)
            .firstOrNull { item ->
                item.decision == "ACEITA" &&
                    (nowMs - item.timestampMs) <= maxAgeMs
            }
    }

    /**
     * Rides that are not found or already carry shiftId are skipped. The cache is cleared and a
     * push is scheduled only if at least one row changed; listeners are not called and reports are
     * not rebuilt.
     */
    @Synchronized
    fun assignShiftIdToRides(context: Context, rideIds: Set<String>, shiftId: String) {
        if (rideIds.isEmpty()) return
        val db = WelnoTixLocalDatabase.getInstance(context)
        var changed = false
        for (id in rideIds) {
            val existing = db.findRideById(id) ?: continue
            if (existing.shiftId == shiftId) continue
            db.upsertRide(existing.copy(shiftId = shiftId), pendingSync = true)
            changed = true
        }
        if (changed) {
            cachedRides = null
            CloudSyncManager.scheduleBackgroundPush(context)
        }
    }

    /**
     * Removes rides through the database's soft delete and then follows the usual cache, push and
     * notify steps; shift reports are not rebuilt here.
     */
    @Synchronized
    fun clearAll(context: Context) {
        val db = WelnoTixLocalDatabase.getInstance(context)
        db.softDeleteAllRides()
        cachedRides = null
        CloudSyncManager.scheduleBackgroundPush(context)
        notifyListeners()
    }

    /**
     * Serialises the whole list to JSON under KEY_ITEMS, replacing any earlier value. apply()
     * writes asynchronously.
     */
    private fun saveList(context: Context, list: List<RideHistoryItem>) {
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ITEMS, gson.toJson(list))
            .apply()
    }

    private fun notifyListeners() {
        listeners.forEach { it() }
    }

    /**
     * Any model id not listed here, including null, maps to UberX.
     */
    private fun inferCategoryFromModel(modelId: String?): String {
        return when (modelId) {
            "UBER_RADAR_PRIORITY" -> "Priority"
            "UBER_EXCLUSIVE_DELIVERY" -> "Envios Carro"
            else -> "UberX"
        }
    }

    /**
     * valueOf matches names exactly, including case, so an unknown, misspelled or differently
     * cased name becomes INCOMPLETO instead of throwing.
     */
    fun parseClassification(raw: String): ProfitabilityClassification {
        return runCatching { ProfitabilityClassification.valueOf(raw) }
            .getOrDefault(ProfitabilityClassification.INCOMPLETO)
    }
}
