/*
 * Writes an automatic decision onto a ride-history entry, then notifies every registered
 * auto-decision listener and logs the change. An entry that has already left PENDENTE is never
 * overwritten.
 */
package com.welnotix.offerreader.engine

import android.content.Context
import android.util.Log
import com.welnotix.offerreader.data.RideHistoryRepository

internal fun applyDecisionRecord(appCtx: Context, historyId: String, decision: String, accepted: Boolean, offerValue: Double?, source: String) {
    val item = RideHistoryRepository.findById(appCtx, historyId)
    // A missing entry still gets the update attempt, and its event's platform then falls back to
    // uber.
    if (item != null && item.decision != "PENDENTE") return
    val updated = RideHistoryRepository.updateDecision(appCtx, historyId, decision)
    if (updated) {
        val event = AutoDecisionEvent(historyId, accepted, offerValue, source = source, platform = item?.platform ?: "uber")
        OfferProcessingPipeline.autoDecisionListeners.forEach { it(event) }
        Log.i("WelnoTixDecision", "applied decision=$decision src=$source id=${historyId.take(8)}")
    }
}
