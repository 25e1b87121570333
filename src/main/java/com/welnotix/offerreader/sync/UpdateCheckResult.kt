/*
 * Update check outcome that pairs the installed version with optional remote info and a hasUpdate
 * flag.
 */
package com.welnotix.offerreader.sync

data class UpdateCheckResult(
    val ok: Boolean,
    val hasUpdate: Boolean,
    val installedVersionCode: Int,
    val installedVersionName: String,
    val remote: AppUpdateInfo? = null,
    val message: String
)
