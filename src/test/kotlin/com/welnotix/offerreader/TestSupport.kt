package com.welnotix.offerreader

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Turns the main looper until [done] holds: the OCR answers on the main thread, as ML Kit does. */
fun awaitMain(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** A bundled test case copied to a plain file, as a gallery or Flutter would hand it over. */
fun caseFile(context: Context, name: String): File =
    File(context.cacheDir, name).apply { context.assets.open("test_offers/$name").use { input -> outputStream().use { input.copyTo(it) } } }

/** A view and all the views below it. */
fun allViews(root: View): List<View> =
    if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else listOf(root)
