/*
 * Pure geometry, naming and sizing rules for a dashcam recorder, with no state of their own. The
 * orientation helpers feed each other: a raw sensor angle is quantized to a display rotation,
 * which resolveEffectiveOrientation maps to a landscape flag. That flag drives
 * resolveOutputDimensions and the encoder size fallbacks. resolveGlDrawTransform turns camera,
 * viewport and texture-matrix data into draw parameters. The storage helpers decide when a segment
 * file should roll over and which old clips to delete.
 */
package com.welnotix.offerreader.dashcam

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

object DashcamSpecs {
    /**
     * The resolution's long side always goes on the axis that matches the orientation, so the pair
     * is (width, height).
     */
    fun resolveOutputDimensions(resolution: DashcamResolution, isLandscape: Boolean): Pair<Int, Int> =
        if (isLandscape) {
            resolution.longSide to resolution.shortSide
        } else {
            resolution.shortSide to resolution.longSide
        }

    /**
     * Result of resolveGlDrawTransform: a rotation in degrees that is one of 0, 90, 180 or 270,
     * two scale factors in (0, 1], and whether the texture matrix already contained a
     * quarter-turn.
     */
    data class GlDrawTransformParams(
        val uvRotationDeg: Int,
        val scaleU: Float,
        val scaleV: Float,
        val stAlreadyRotated: Boolean,
    )

    /**
     * Computes the texture rotation and per-axis scale used to draw the camera frame into a viewport.
     *
     * When the SurfaceTexture transform matrix already carries a quarter-turn (large off-diagonal
     * entries), the rotation is derived from the display rotation and the output orientation hint;
     * otherwise the normalized sensor rotation is used.
     */
    fun resolveGlDrawTransform(
        camW: Int,
        camH: Int,
        vpW: Int,
        vpH: Int,
        sensorRotationDeg: Int,
        displayRotationDeg: Int,
        outputOrientationHint: Int,
        stMatrixM01: Float,
        stMatrixM10: Float,
    ): GlDrawTransformParams {
        val m01Mag = abs(stMatrixM01)
        val m10Mag = abs(stMatrixM10)
        /**
         * A pure 0° or 180° matrix has zero off-diagonal terms, and a quarter-turn puts magnitudes
         * near 1 there, so 0.5 cleanly separates the two cases.
         */
        val stAlreadyRotated = m01Mag > 0.5f || m10Mag > 0.5f

        val uvRotationDeg: Int = if (stAlreadyRotated) {
            // Device rotation relative to natural orientation, minus the output orientation hint.
            //   (360-0-270+720)%360 = 90°
            //   (360-0-0+720)%360 = 0°
            //   (360-90-90+720)%360 = 180°
            val deviceRot = ((displayRotationDeg % 360) + 360) % 360
            (360 - deviceRot - outputOrientationHint + 720) % 360
        } else {
            ((sensorRotationDeg % 360) + 360) % 360
        }

        /**
         * A quarter-turn in UV space swaps which camera axis ends up horizontal.
         */
        val rotAfterUv = uvRotationDeg == 90 || uvRotationDeg == 270
        /**
         * When the matrix already rotates, the camera dimensions are swapped first, so a matrix
         * quarter-turn plus a UV quarter-turn cancel back to the original width and height.
         */
        val rawOutW = if (stAlreadyRotated) camH.toFloat() else camW.toFloat()
        val rawOutH = if (stAlreadyRotated) camW.toFloat() else camH.toFloat()
        val effOutW = if (rotAfterUv) rawOutH else rawOutW
        val effOutH = if (rotAfterUv) rawOutW else rawOutH

        /**
         * A zero camera height falls back to a square aspect instead of dividing by zero, and the
         * viewport height is clamped to 1 for the same reason.
         */
        val outAspect = if (effOutH > 0f) effOutW / effOutH else 1f
        val vpAspect = vpW.toFloat() / vpH.toFloat().coerceAtLeast(1f)
        // Fit the output inside the viewport; the constrained axis is scaled down, the other stays at 1.0.
        val scaleU: Float
        val scaleV: Float
        /**
         * Example: camera 1920x1080, sensor 90°, no matrix rotation gives effective 1080x1920
         * (aspect 0.5625). In a 1080x2340 viewport (aspect about 0.4615) the output is wider, so
         * scaleV=1 and scaleU is about 0.82.
         */
        if (outAspect > vpAspect) {
            scaleV = 1f
            scaleU = vpAspect / outAspect
        } else {
            scaleU = 1f
            scaleV = outAspect / vpAspect
        }
        return GlDrawTransformParams(uvRotationDeg, scaleU, scaleV, stAlreadyRotated)
    }

    /**
     * Back cameras subtract the display rotation and front cameras add it. The +360 terms keep the
     * sum non-negative for inputs above -360. Example: sensor 270, display 90 gives 180 for the
     * back camera and 0 for the front.
     */
    fun computeCameraRotationDegrees(
        sensorOrientation: Int,
        displayRotationDegrees: Int,
        isFrontCamera: Boolean,
    ): Int = if (isFrontCamera) {
        ((sensorOrientation % 360) + 360 + (displayRotationDegrees % 360) + 360) % 360
    } else {
        ((sensorOrientation % 360) + 360 - (displayRotationDegrees % 360) + 360) % 360
    }

    fun isNaturalLandscapeDevice(
        realDisplayWidth: Int,
        realDisplayHeight: Int,
        displayRotationDegrees: Int,
    ): Boolean {
        // The real display size reflects the current rotation, so at 90° or 270° the raw
        // comparison is inverted. Example: 2400x1080 at rotation 90 means a natural-portrait
        // device.
        val raw = realDisplayWidth >= realDisplayHeight
        val rot = ((displayRotationDegrees % 360) + 360) % 360
        return if (rot == 90 || rot == 270) !raw else raw
    }

    fun isLandscapeForDisplayRotation(
        displayRotationDegrees: Int,
        isNaturalLandscape: Boolean,
    ): Boolean {
        val rot = ((displayRotationDegrees % 360) + 360) % 360
        // On a natural-landscape device the 0°/180° rotations are landscape; on a natural-portrait
        // device the 90°/270° ones are.
        return if (isNaturalLandscape) rot == 0 || rot == 180 else rot == 90 || rot == 270
    }

    /**
     * Quantizes a physical orientation (clockwise degrees) to a 90° display rotation.
     * Boundaries: 45° (0/90), 135° (90/180), 225° (180/270), 315° (270/0).
     * Returns the unchanged [currentDisplayRotDeg] for a negative orientation or while the orientation
     * stays within 45° + [hysteresisDeg] of the current rotation.
     */
    fun quantizePhysicalOrientationToDisplayRotation(
        rawOrientationCw: Int,
        currentDisplayRotDeg: Int,
        hysteresisDeg: Int = 18,
    ): Int {
        val current = ((currentDisplayRotDeg % 360) + 360) % 360
        if (rawOrientationCw < 0) return current
        val orient = ((rawOrientationCw % 360) + 360) % 360
        // The physical angle that matches a display rotation is its complement, so current 90 has
        // home 270. The distance wraps, so 350° is 10° from home 0.
        val distFromHome = abs(orient - ((360 - current) % 360))
        val distToHome = minOf(distFromHome, 360 - distFromHome)
        // With the default hysteresis the rotation changes only beyond 63° from home. Example:
        // current 0, orientation 60 stays 0; orientation 70 becomes 270.
        if (distToHome < hysteresisDeg + 45) return current
        return when {
            // Orientations in [45, 135) map to 270 and [225, 315) map to 90, mirroring physical
            // and display rotation senses; everything outside [45, 315) maps to 0.
            orient < 315 && orient >= 45 -> when {
                orient < 135 -> 270
                orient < 225 -> 180
                else -> 90
            }
            else -> 0
        }
    }

    /**
     * Returns the display rotation to use and whether it is landscape. AUTO passes the physical
     * state through; the locked modes keep the physical rotation when it already matches, else
     * pick the device's base rotation for that orientation.
     */
    fun resolveEffectiveOrientation(
        mode: DashcamOrientationMode,
        physicalDisplayRotDeg: Int,
        isNaturalLandscape: Boolean,
    ): Pair<Int, Boolean> {
        val phys = ((physicalDisplayRotDeg % 360) + 360) % 360
        val isPhysLand = isLandscapeForDisplayRotation(phys, isNaturalLandscape)
        return when (mode) {
            DashcamOrientationMode.AUTO -> phys to isPhysLand
            DashcamOrientationMode.LANDSCAPE -> {
                val lockedDisplayRot = if (isPhysLand) phys else if (isNaturalLandscape) 0 else 90
                lockedDisplayRot to true
            }
            DashcamOrientationMode.PORTRAIT -> {
                val lockedDisplayRot = when {
                    !isPhysLand -> phys
                    isNaturalLandscape -> 90
                    else -> 0
                }
                lockedDisplayRot to false
            }
        }
    }

    /**
     * The target size always comes first, followed by smaller standard sizes on the long axis.
     * P420 keeps every fallback. distinct drops a fallback equal to the target, e.g. a 720x1280
     * portrait target.
     */
    fun buildNativeEncoderCandidates(
        resolution: DashcamResolution,
        isLandscape: Boolean,
    ): List<Pair<Int, Int>> {
        val (targetWidth, targetHeight) = resolveOutputDimensions(resolution, isLandscape)
        val lowerCandidates = if (!isLandscape) {
            listOf(720 to 1280, 608 to 1088, 544 to 960, 416 to 736, 368 to 640)
                .filter { (_, height) -> height <= targetHeight || resolution == DashcamResolution.P420 }
        } else {
            listOf(1280 to 720, 736 to 416, 640 to 368)
                .filter { (width, _) -> width <= targetWidth || resolution == DashcamResolution.P420 }
        }
        return listOf(targetWidth to targetHeight).plus(lowerCandidates).distinct()
    }

    /**
     * Returns width, height and an orientation hint in degrees. The hint is 90 only when a
     * portrait request had to use a landscape-shaped size.
     */
    fun selectSupportedVideoSize(
        resolution: DashcamResolution,
        isLandscape: Boolean,
        isSupported: (Int, Int) -> Boolean,
    ): Triple<Int, Int, Int> {
        val (targetWidth, targetHeight) = resolveOutputDimensions(resolution, isLandscape)
        if (isSupported(targetWidth, targetHeight)) {
            return Triple(targetWidth, targetHeight, 0)
        }
        if (!isLandscape) {
            for ((w, h) in listOf(720 to 1280, 608 to 1088, 544 to 960, 416 to 736, 368 to 640)) {
                // Same portrait filter as buildNativeEncoderCandidates, checked in the same
                // descending order.
                if ((h <= targetHeight || resolution == DashcamResolution.P420) && isSupported(w, h)) {
                    return Triple(w, h, 0)
                }
            }
            // Last resort for portrait: try swapped (landscape) sizes and report an orientation hint of 90°.
            val portraitW = targetHeight
            val portraitH = targetWidth
            for ((w, h) in listOf(portraitW to portraitH, 1280 to 720, 736 to 416)) {
                if (isSupported(w, h)) {
                    return Triple(w, h, 90)
                }
            }
            // If nothing is reported supported, the unsupported target is returned anyway rather
            // than failing.
            return Triple(targetWidth, targetHeight, 0)
        }
        // Landscape fallbacks are tried in a fixed order without comparing against the target
        // width.
        for ((w, h) in listOf(1280 to 720, 736 to 416, 640 to 368)) {
            if (isSupported(w, h)) {
                return Triple(w, h, 0)
            }
        }
        return Triple(targetWidth, targetHeight, 0)
    }

    fun formatWatermarkText(
        timestampMs: Long,
        cameraLabel: String,
        resolutionLabel: String,
    ): String {
        // A fresh SimpleDateFormat per call keeps the non-thread-safe formatter unshared; the time
        // is rendered in the device's default time zone.
        val fmt = SimpleDateFormat("dd/MM/yyyy  HH:mm:ss", Locale("pt", "BR"))
        val dateStr = fmt.format(Date(timestampMs))
        return buildString {
            append(dateStr)
            append("  \u2022  ")
            // A blank camera label is replaced by a fixed default label, so the watermark never
            // has an empty field.
            append(if (cameraLabel.isBlank()) "C\u00c2MERA" else cameraLabel)
            append("  \u2022  ")
            append(resolutionLabel)
            append("  \u2022  Calcula Rota")
        }
    }

    fun buildClipFileName(
        timestampMs: Long,
        cameraMode: DashcamCameraMode,
        resolution: DashcamResolution,
    ): String {
        // Locale.US keeps the digits ASCII, and the year-first pattern makes names sort in time
        // order.
        val ts = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date(timestampMs))
        val prefix = when (cameraMode) {
            DashcamCameraMode.FRONT -> "FRONTAL"
            DashcamCameraMode.BACK -> "TRASEIRA"
            DashcamCameraMode.BOTH -> "DUAL"
        }
        return "WelnoTix_${ts}_${prefix}_${resolution.label}.mp4"
    }

    fun selectClipsToPrune(
        clips: List<DashcamClipInfo>,
        maxStorageBytes: Long,
    ): List<DashcamClipInfo> {
        // Nothing is pruned with no limit or with a single clip, so the only recording is never
        // deleted.
        if (maxStorageBytes <= 0L || clips.size <= 1) return emptyList()
        val sortedDescending = clips.sortedByDescending { it.createdAtMs }
        var totalSize = sortedDescending.sumOf { it.sizeBytes.coerceAtLeast(0L) }
        if (totalSize <= maxStorageBytes) return emptyList()
        val result = ArrayList<DashcamClipInfo>()
        // Walks from the oldest clip and stops at index 0, so the newest clip always survives even
        // if it alone exceeds the limit. Example: newest to oldest 300, 200, 400 bytes with a
        // limit of 500 removes only the 400-byte clip. Negative sizes count as zero.
        for (i in sortedDescending.indices.reversed()) {
            if (i == 0 || totalSize <= maxStorageBytes) break
            val clip = sortedDescending[i]
            result.add(clip)
            totalSize -= clip.sizeBytes.coerceAtLeast(0L)
        }
        return result
    }

    fun formatFileSize(bytes: Long): String {
        // Uses binary units and swaps the decimal point for a comma. Example: 1610612736 bytes is
        // 1536 MB, shown as "1,50 GB".
        val megabytes = bytes.toDouble() / (1024.0 * 1024.0)
        return if (megabytes >= 1024.0) {
            String.format(Locale.US, "%.2f GB", megabytes / 1024.0).replace('.', ',')
        } else {
            String.format(Locale.US, "%.1f MB", megabytes).replace('.', ',')
        }
    }

    /**
     * Maps an old seconds-based setting to a mode, e.g. 0 gives continuous, 300 gives MIN_5 and
     * 600 gives MIN_10.
     */
    fun inferSegmentModeFromLegacySec(durationSec: Int): DashcamSegmentMode = when {
        durationSec <= 0 -> DashcamSegmentMode.CONTINUOUS
        durationSec <= 420 -> DashcamSegmentMode.MIN_5
        else -> DashcamSegmentMode.MIN_10
    }

    fun shouldRotateSegment(
        segmentMode: DashcamSegmentMode,
        elapsedMs: Long,
        currentFileBytes: Long,
        maxStorageMb: Int,
    ): Boolean {
        // The budget is 85% of the storage limit, with the limit raised to at least 512 MB. The
        // cap is clamped to 450–3600 MB. Example: 1024 MB gives a cap of about 870 MB; 256 MB
        // gives 435 MB, lifted to 450.
        val budgetBytes = (maxStorageMb.toLong().coerceAtLeast(512L) * 1024L * 1024L) * 85L / 100L
        // Rotate once the file reaches a size cap derived from the storage budget,
        // even for continuous recordings.
        val capBytes = minOf(3_600L * 1024L * 1024L, budgetBytes)
            .coerceAtLeast(450L * 1024L * 1024L)
        // The size check runs before the time check, so an oversized file rotates regardless of
        // mode.
        if (currentFileBytes >= capBytes) {
            return true
        }
        val duration = segmentMode.durationSec
        // A non-positive duration means continuous mode, where only the size cap triggers
        // rotation.
        return if (duration <= 0) {
            false
        } else {
            elapsedMs >= duration * 1_000L
        }
    }
}
