/*
 * Marks the latest accepted ride in the look-back window as CANCELADA when the rider cancels. The
 * last handled id is kept in shared pipeline state, so each ride is handled once.
 */
package com.welnotix.offerreader.engine

import android.content.Context
import android.util.Log
import com.welnotix.offerreader.core.reader.UberDecisionObserver
import com.welnotix.offerreader.data.RideHistoryRepository

internal fun observeUberRiderCanceled(appCtx: Context, now: Long, sourceLabel: String) {
    // Look back 35 minutes for the most recent accepted ride
    val latest = RideHistoryRepository.findLatestAcceptedRide(appCtx, UberDecisionObserver.RIDER_CANCEL_LOOKBACK_MS, now)
    if (latest == null || latest.id == OfferProcessingPipeline.lastRiderCanceledRideId) return
    // The id is recorded before the update, so a ride is never retried even if the write fails.
    OfferProcessingPipeline.lastRiderCanceledRideId = latest.id
    val updated = RideHistoryRepository.updateDecision(appCtx, latest.id, "CANCELADA")
    if (updated) {
        val event = AutoDecisionEvent(latest.id, false, latest.offerValue, "uber_rider_canceled", "CANCELADA", latest.platform)
        OfferProcessingPipeline.autoDecisionListeners.forEach { it(event) }
        Log.i("WelnoTixDecision", "rider_canceled_applied id=${latest.id.take(8)} src=$sourceLabel")
    }
}
