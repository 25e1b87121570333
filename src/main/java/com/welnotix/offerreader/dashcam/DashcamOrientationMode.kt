/*
 * Orientation choices for recording, each with a full and a short display label.
 */
package com.welnotix.offerreader.dashcam

enum class DashcamOrientationMode(val label: String, val shortLabel: String) {
    AUTO("Automático", "Auto"),
    PORTRAIT("Em pé", "Em pé"),
    LANDSCAPE("Deitado", "Deitado")
}
