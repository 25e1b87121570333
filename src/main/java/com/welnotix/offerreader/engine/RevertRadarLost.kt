/*
 * Turns a ride flagged as lost on the radar back into RECUSADA, then always notifies listeners
 * with source uber_radar_lost, whatever the update returns.
 */
package com.welnotix.offerreader.engine

import android.content.Context
import android.util.Log
import com.welnotix.offerreader.data.RideHistoryRepository

internal fun reportRadarLoss(appCtx: Context, watch: OfferProcessingPipeline.RadarLossWatch) {
    RideHistoryRepository.updateDecision(appCtx, watch.historyId, "RECUSADA")
    val event = AutoDecisionEvent(watch.historyId, false, watch.offerValue, source = "uber_radar_lost")
    OfferProcessingPipeline.autoDecisionListeners.forEach { it(event) }
    Log.i("WelnoTixDecision", "radar_lost_reverted id=${watch.historyId.take(8)}")
}
