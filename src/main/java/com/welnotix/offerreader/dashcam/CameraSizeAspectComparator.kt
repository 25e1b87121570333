/*
 * Orders camera sizes by how near their width/height ratio is to a target: a nearer ratio compares
 * greater, so the maximum is the best match.
 */
package com.welnotix.offerreader.dashcam

import android.util.Size
import kotlin.math.abs

class CameraSizeAspectComparator(private val targetAspect: Double) : Comparator<Size> {
    override fun compare(a: Size, b: Size): Int {
        val da = -abs(a.width.toDouble() / a.height - targetAspect)
        val db = -abs(b.width.toDouble() / b.height - targetAspect)
        return da.compareTo(db)
    }
}
