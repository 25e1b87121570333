/*
 * Feeds device orientation readings into the recording service. The first valid reading before GL
 * is initialized sets the physical rotation and applies the resolved effective rotation
 * immediately, clearing the pending state. Every later reading is quantized against the current
 * physical rotation. Its effective rotation is then only handed to the service as a timestamped
 * pending candidate.
 */
package com.welnotix.offerreader.dashcam

import android.hardware.SensorManager
import android.view.OrientationEventListener

class PhysicalOrientationListener(private val service: DashcamRecordingService) :
        OrientationEventListener(
                service,
                SensorManager.SENSOR_DELAY_UI,
        ) {
    override fun onOrientationChanged(orientation: Int) {
        // Unknown readings occur when the device lies near flat, so they change nothing.
        if (orientation == ORIENTATION_UNKNOWN) return
        val nowLocal = System.currentTimeMillis()
        service.lastValidPhysicalOrientationMs = nowLocal
        // Once GL is up this branch is skipped even if no initial orientation was ever recorded.
        if (!service.hasInitialPhysicalOrientation && !service.glInitialized.get()) {
            val q = DashcamSpecs.quantizePhysicalOrientationToDisplayRotation(
                orientation,
                service.physicalDisplayRotDeg,
                0,
            )
            service.physicalDisplayRotDeg = q
            val (eff) = DashcamSpecs.resolveEffectiveOrientation(
                service.activeSettings.orientationMode,
                service.physicalDisplayRotDeg,
                service.isNaturalLandscape,
            )
            service.activeDisplayRotDeg = eff
            service.pendingDisplayRotDeg = eff
            service.pendingOrientationSinceMs = 0L
            service.hasInitialPhysicalOrientation = true
            return
        }
        val q = DashcamSpecs.quantizePhysicalOrientationToDisplayRotation(
            orientation,
            service.physicalDisplayRotDeg,
        )
        service.physicalDisplayRotDeg = q
        val (eff, _) =
                DashcamSpecs.resolveEffectiveOrientation(
                        service.activeSettings.orientationMode,
                        service.physicalDisplayRotDeg,
                        service.isNaturalLandscape,
                )
        service.schedulePendingOrientationCandidate(eff, nowLocal)
    }
}
