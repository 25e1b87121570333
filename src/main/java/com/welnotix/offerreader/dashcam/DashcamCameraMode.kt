/*
 * Camera choices, each with a display label and an uppercase short label.
 */
package com.welnotix.offerreader.dashcam

enum class DashcamCameraMode(
    val label: String,
    val shortLabel: String
) {
    FRONT("Frontal", "FRONTAL"),
    BACK("Traseira", "TRASEIRA"),
    BOTH("Ambas", "FRONTAL + TRASEIRA")
}
