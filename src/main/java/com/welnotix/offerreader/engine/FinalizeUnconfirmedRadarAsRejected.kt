/*
 * Closes a radar offer that was never confirmed by marking its history entry RECUSADA.
 * Auto-decision listeners are notified only when the repository reports the write.
 */
package com.welnotix.offerreader.engine

import android.content.Context
import android.util.Log
import com.welnotix.offerreader.data.RideHistoryRepository

internal fun finalizeRadarRejectionAsync(appCtx: Context, radar: OfferProcessingPipeline.PendingAutoDecision, source: String) {
    val item = RideHistoryRepository.findById(appCtx, radar.historyId)
    // An absent entry stops here, so item is non-null below and its platform goes into the event.
    if (item == null || item.decision != "PENDENTE") return
    val updated = RideHistoryRepository.updateDecision(appCtx, radar.historyId, "RECUSADA")
    if (updated) {
        val event = AutoDecisionEvent(radar.historyId, false, radar.offerValue, source = source, platform = item.platform)
        OfferProcessingPipeline.autoDecisionListeners.forEach { it(event) }
        Log.i("WelnoTixDecision", "applied decision=RECUSADA src=$source id=${radar.historyId.take(8)}")
    }
}
