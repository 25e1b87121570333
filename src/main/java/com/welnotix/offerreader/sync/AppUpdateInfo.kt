/*
 * Describes an available app update: its version, APK location, SHA-256 digest, size and release
 * notes.
 */
package com.welnotix.offerreader.sync

data class AppUpdateInfo(
  val versionCode: Int = 0,
  val versionName: String = "",
  val apkUrl: String = "",
  val sha256: String = "",
  val sizeBytes: Long = 0L,
  val releaseNotes: String = "",
  val updatedAt: String = "",
)
