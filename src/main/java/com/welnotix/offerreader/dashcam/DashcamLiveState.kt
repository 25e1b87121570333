/*
 * Immutable snapshot of the dashcam's live recording status, the settings in use, the saved-clip
 * count and the last error, with a helper that derives elapsed time from the start timestamp.
 */
package com.welnotix.offerreader.dashcam

data class DashcamLiveState(
    val isRecording: Boolean = false,
    val startedAtMs: Long = 0L,
    val cameraMode: DashcamCameraMode = DashcamCameraMode.BOTH,
    val resolution: DashcamResolution = DashcamResolution.P720,
    val segmentMode: DashcamSegmentMode = DashcamSegmentMode.MIN_5,
    val audioActive: Boolean = false,
    val isConcurrentDual: Boolean = false,
    val activeCameraLabel: String = "",
    val isLandscape: Boolean = false,
    val clipsSavedCount: Int = 0,
    val lastError: String? = null
) {
    /**
     * Zero when not recording or the start is unset; a clock behind the start clamps to zero, e.g.
     * now 900, start 1000 gives 0.
     */
    fun currentElapsedMs(nowMs: Long = System.currentTimeMillis()): Long =
        if (isRecording && startedAtMs > 0L) (nowMs - startedAtMs).coerceAtLeast(0L) else 0L
}
