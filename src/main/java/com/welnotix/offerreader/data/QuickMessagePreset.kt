/*
 * One quick-message preset, with its index, emoji, label and text.
 */
package com.welnotix.offerreader.data

data class QuickMessagePreset(
    val index: Int,
    val emoji: String,
    val label: String,
    val text: String
)
