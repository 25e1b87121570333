/*
 * Accepts a deferred queued candidate by moving its history entry from PENDENTE to ACEITA. It then
 * emits an accepted event with the candidate's offer value, the entry's platform and the caller's
 * source label.
 */
package com.welnotix.offerreader.engine

import android.content.Context
import android.util.Log
import com.welnotix.offerreader.data.RideHistoryRepository

internal fun acceptDeferredCandidate(appCtx: Context, cand: OfferProcessingPipeline.DeferredQueuedCandidate, src: String) {
    val item = RideHistoryRepository.findById(appCtx, cand.historyId)
    // Entries that are missing or already decided are skipped.
    if (item == null || item.decision != "PENDENTE") return
    val updated = RideHistoryRepository.updateDecision(appCtx, cand.historyId, "ACEITA")
    if (updated) {
        val event = AutoDecisionEvent(cand.historyId, true, cand.offerValue, src, platform = item.platform)
        OfferProcessingPipeline.autoDecisionListeners.forEach { it(event) }
        Log.i("WelnoTixDecision", "applied decision=ACEITA src=$src id=${cand.historyId.take(8)}")
    }
}
