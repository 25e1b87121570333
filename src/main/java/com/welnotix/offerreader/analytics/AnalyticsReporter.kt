package com.welnotix.offerreader.analytics

import android.content.Context
import android.os.Bundle
import com.welnotix.offerreader.core.logging.PiiRedactingLogger

/**
 * Product events. This app has no analytics service, so each event goes to the redacting
 * technical log; the origin address in the bundle is personal data and is left out.
 */
object AnalyticsReporter {
    private const val TAG = "WelnoTixAnalytics"

    @Suppress("UNUSED_PARAMETER")
    fun reportAutoSyncQueuedAbandoned(context: Context, tripId: String, queuedDurationMs: Long, bundle: Bundle) {
        val fields = buildMap {
            put("trip_id", tripId)
            put("queued_duration_ms", queuedDurationMs.toString())
            if (bundle.containsKey("offer_value")) put("offer_value", bundle.getDouble("offer_value").toString())
        }
        PiiRedactingLogger.logEvent("INFO", TAG, "auto_sync_queued_abandoned", fields)
    }
}
