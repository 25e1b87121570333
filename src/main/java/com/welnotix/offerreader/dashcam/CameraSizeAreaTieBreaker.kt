/*
 * Wraps another size comparator and, when it reports a tie, ranks the larger pixel area higher.
 */
package com.welnotix.offerreader.dashcam

import android.util.Size

class CameraSizeAreaTieBreaker(private val primary: Comparator<Size>) : Comparator<Size> {
    override fun compare(a: Size, b: Size): Int {
        val c = primary.compare(a, b)
        if (c != 0) return c
        return (a.width * a.height).compareTo(b.width * b.height)
    }
}
