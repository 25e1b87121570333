/*
 * Rejects, one by one, each queued candidate that never started. Only entries still PENDENTE
 * change to RECUSADA, and each successful write emits one listener event.
 */
package com.welnotix.offerreader.engine

import android.content.Context
import android.util.Log
import com.welnotix.offerreader.data.RideHistoryRepository

internal fun rejectQueuedNeverStarted(appCtx: Context, deferredIdleRejects: List<OfferProcessingPipeline.DeferredQueuedCandidate>) {
    deferredIdleRejects.forEach { cand ->
        val item = RideHistoryRepository.findById(appCtx, cand.historyId)
        // return@forEach skips only this candidate, and the loop goes on with the rest. An empty
        // list does nothing.
        if (item == null || item.decision != "PENDENTE") return@forEach
        val updated = RideHistoryRepository.updateDecision(appCtx, cand.historyId, "RECUSADA")
        if (updated) {
            val event = AutoDecisionEvent(cand.historyId, false, cand.offerValue, source = "uber_queued_never_started", platform = item.platform)
            OfferProcessingPipeline.autoDecisionListeners.forEach { it(event) }
            Log.i("WelnoTixDecision", "applied decision=RECUSADA src=uber_queued_never_started id=${cand.historyId.take(8)}")
        }
    }
}
