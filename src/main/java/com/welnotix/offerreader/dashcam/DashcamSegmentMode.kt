/*
 * Each mode pairs two display labels with a clip length in seconds.
 */
package com.welnotix.offerreader.dashcam

/** Modos de segmentación de grabación de Modo Carro. */
enum class DashcamSegmentMode(
    val label: String,
    val shortLabel: String,
    val durationSec: Int,
) {
    /**
     * Zero duration marks recording without cuts.
     */
    CONTINUOUS("Contínua", "Contínua", 0),
    MIN_5("Cortes 5 min", "5 min", 5 * 60),
    MIN_10("Cortes 10 min", "10 min", 10 * 60),
}
