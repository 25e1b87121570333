/*
 * Holds a snapshot of one shift's timing and distance, and derives live totals from it on demand.
 * Active time and meal-break time are each banked totals plus any segment still running since its
 * start stamp, with the status choosing which applies.
 */
package com.welnotix.offerreader.data

import kotlin.math.roundToInt

data class ActiveShiftState(
    val shiftId: String? = null,
    val status: ShiftStatus = ShiftStatus.OFF,
    val startedAtMs: Long = 0L,
    val accumulatedActiveMs: Long = 0L,
    val lastResumedAtMs: Long = 0L,
    val gpsDistanceMeters: Double = 0.0,
    val accumulatedMealBreakMs: Long = 0L,
    val mealBreakStartedAtMs: Long = 0L,
    val ownerDeviceId: String? = null,
    val updatedAtMs: Long = 0L
) {
    fun currentElapsedMs(nowMs: Long = System.currentTimeMillis()): Long {
        val baseElapsed = when (status) {
            // Adds the running segment since the last resume to banked time; a resume stamp later
            // than now adds nothing rather than subtracting.
            ShiftStatus.ACTIVE -> (accumulatedActiveMs + (nowMs - lastResumedAtMs).coerceAtLeast(0L)).coerceAtLeast(0L)
            ShiftStatus.PAUSED,
            ShiftStatus.PAUSED_MEAL -> accumulatedActiveMs.coerceAtLeast(0L)
            ShiftStatus.OFF -> 0L
        }
        // Active time can never exceed the wall-clock time since the shift started.
        if (startedAtMs <= 0L || nowMs <= startedAtMs) return baseElapsed
        val wallElapsed = nowMs - startedAtMs
        // For example, a shift started at 1000 and read at 5000 with a base of 6000 gives 4000.
        return baseElapsed.coerceAtMost(wallElapsed)
    }

    fun currentMealBreakMs(nowMs: Long = System.currentTimeMillis()): Long {
        return when (status) {
            ShiftStatus.OFF -> 0L
            ShiftStatus.ACTIVE,
            ShiftStatus.PAUSED -> accumulatedMealBreakMs.coerceAtLeast(0L)
            ShiftStatus.PAUSED_MEAL -> {
                // A zero start stamp counts as no running break, so only banked time is returned.
                val running = if (mealBreakStartedAtMs > 0L) {
                    (nowMs - mealBreakStartedAtMs).coerceAtLeast(0L)
                } else {
                    0L
                }
                (accumulatedMealBreakMs + running).coerceAtLeast(0L)
            }
        }
    }

    val isPausedAny: Boolean
        get() = status == ShiftStatus.PAUSED || status == ShiftStatus.PAUSED_MEAL

    val gpsDistanceKm: Double
        get() = (gpsDistanceMeters / 10.0).roundToInt() / 100.0
}
