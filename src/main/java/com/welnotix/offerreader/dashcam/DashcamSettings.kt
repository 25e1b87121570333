package com.welnotix.offerreader.dashcam

/** Configuración de Modo Carro. */
data class DashcamSettings(
    val cameraMode: DashcamCameraMode = DashcamCameraMode.BOTH,
    val resolution: DashcamResolution = DashcamResolution.P720,
    val recordAudio: Boolean = true,
    val segmentMode: DashcamSegmentMode = DashcamSegmentMode.MIN_5,
    val segmentDurationSec: Int = 5 * 60,
    val maxStorageMb: Int = 2_048,
    val orientationMode: DashcamOrientationMode = DashcamOrientationMode.AUTO,
)
