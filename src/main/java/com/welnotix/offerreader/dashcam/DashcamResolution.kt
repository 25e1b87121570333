/*
 * Each constant pairs a frame size, given as short and long side so either orientation fits, with
 * a bitrate and a frame rate.
 */
package com.welnotix.offerreader.dashcam

/**
 * Resolución y framerate de grabación de Modo Carro.
 */
enum class DashcamResolution(
    val label: String,
    val shortSide: Int,
    val longSide: Int,
    val videoBitrateBps: Int,
    val fps: Int,
) {
    P420("420p", 416, 736, 1_100_000, 20),
    P720("720p", 720, 1280, 2_400_000, 24),
    P1080("1080p", 1080, 1920, 4_200_000, 24),
}
