/*
 * Lists the shift states: off, active, paused, or paused for a meal.
 */
package com.welnotix.offerreader.data

enum class ShiftStatus {
    OFF, ACTIVE, PAUSED, PAUSED_MEAL
}
