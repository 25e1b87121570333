/*
 * Handles open, disconnect and error events for one camera assigned to the recording service's
 * primary or secondary slot. On open it stores the device in its slot and starts a capture session
 * on the given surface. It does this unless the service is shutting down or no longer recording,
 * in which case it closes the camera at once. Disconnects and errors close the device and clear
 * the slot. An error on the secondary camera during concurrent dual recording switches the service
 * to alternating mode, starting on the rear camera, and publishes the updated live state.
 */
package com.welnotix.offerreader.dashcam

import android.hardware.camera2.CameraDevice
import android.os.Handler
import android.util.Log
import android.view.Surface

class SingleCameraStateCallback(
    private val service: DashcamRecordingService,
    private val isSecondarySlot: Boolean,
    private val surface: Surface,
    private val camHandler: Handler,
    private val cameraId: String,
) : CameraDevice.StateCallback() {

    override fun onOpened(camera: CameraDevice) {
        // Without this a camera that finishes opening after recording stopped would stay held.
        if (service.isShuttingDown.get() || !service.isRecordingFlag.get()) {
            runCatching { camera.close() }
            return
        }
        if (isSecondarySlot) service.secondaryCameraDevice = camera
        else service.primaryCameraDevice = camera
        service.startCaptureSession(camera, surface, isSecondarySlot, camHandler)
    }

    override fun onDisconnected(camera: CameraDevice) {
        runCatching { camera.close() }
        if (isSecondarySlot) service.secondaryCameraDevice = null
        else service.primaryCameraDevice = null
    }

    override fun onError(camera: CameraDevice, error: Int) {
        Log.w("WelnoTixDashcam", "Camera $cameraId erro=$error (secondary=$isSecondarySlot)")
        runCatching { camera.close() }
        if (isSecondarySlot) {
            service.secondaryCameraDevice = null
            if (service.useConcurrentDual) {
                if (!service.isShuttingDown.get()) {
                    service.useConcurrentDual = false
                    service.alternatingDualActive = true
                    service.alternatingShowingFront = false
                    service.lastAlternateSwitchMs = System.currentTimeMillis()
                    service.currentCameraLabel = "TRASEIRA (ALTERNADA)"
                    DashcamRecordingService.publishState(
                        DashcamRecordingService.liveState.copy(
                            isConcurrentDual = false,
                            activeCameraLabel = service.currentCameraLabel,
                        )
                    )
                }
            }
        } else {
            service.primaryCameraDevice = null
        }
    }
}
