package com.welnotix.offerreader.dashcam

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Video.Media
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.RandomAccessFile

/**
 * Each test gets a fresh application, and the provider is registered anew inside the test.
 */
@RunWith(RobolectricTestRunner::class)
class DashcamClipsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The system's MediaStore, which Robolectric lacks: video rows in SQLite, their bytes in files. */
    class MediaStoreStandIn : ContentProvider() {
        private lateinit var db: SQLiteDatabase
        private lateinit var folder: File

        override fun onCreate(): Boolean {
            folder = File(context!!.cacheDir, "media").apply { mkdirs() }
            // A null path gives an in-memory database, empty for each provider instance.
            db = SQLiteDatabase.create(null)
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER, relative_path TEXT, is_pending INTEGER DEFAULT 0, duration INTEGER DEFAULT 0)")
            return true
        }

        // A row's bytes live in the file named after its _id, which openFile, query and delete all
        // use.
        private fun file(id: Long) = File(folder, "$id.mp4")

        // The new row id is appended to the collection uri, giving the item uri that the caller
        // writes through.
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("video", null, values))

        // The selection is ignored, and the row is picked by the id at the end of the uri.
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
            db.update("video", values, "_id = ?", arrayOf(uri.lastPathSegment))

        // Removes the bytes first, then the row.
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
            file(ContentUris.parseId(uri)).delete()
            return db.delete("video", "_id = ?", arrayOf(uri.lastPathSegment))
        }

        // The columns are returned in projection order, so projection must not be null. Every
        // column except SIZE comes back as a string.
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
            val result = MatrixCursor(projection)
            db.query("video", null, selection, selectionArgs, null, null, sortOrder).use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(c.getColumnIndexOrThrow(Media._ID))
                    // The size is the stored file's length, as the media scanner records it.
                    result.addRow(projection!!.map { if (it == Media.SIZE) file(id).length() else c.getString(c.getColumnIndexOrThrow(it)) })
                }
            }
            return result
        }

        // The mode string, such as "w" or "r", is parsed, so writes through the returned
        // descriptor land in the row's file.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

        override fun getType(uri: Uri): String = "video/mp4"
    }

    /**
     * setLength makes a file of the given size without writing its bytes: 90 gives 94,371,840
     * bytes.
     */
    private fun recording(megabytes: Int) = File(app.cacheDir, "seg_$megabytes.mp4").apply {
        RandomAccessFile(this, "rw").use { it.setLength(megabytes * 1024L * 1024L) }
    }

    @Test
    fun clipsArePublishedListedPrunedPastTheBudgetAndDeleted() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // A file holding a single character is not published, and the call returns null.
        assertNull(DashcamClipsRepository.publishRecordedClip(app, File(app.cacheDir, "short.mp4").apply { writeText("x") }, "WelnoTix_short.mp4", 256))

        val oldest = DashcamClipsRepository.publishRecordedClip(app, recording(90), "WelnoTix_1.mp4", 256)!!
        assertEquals(listOf("WelnoTix_1.mp4"), DashcamClipsRepository.listClips(app).map { it.displayName })
        Thread.sleep(1_100) // MediaStore dates are in seconds.
        DashcamClipsRepository.publishRecordedClip(app, recording(90), "WelnoTix_2.mp4", 256)
        Thread.sleep(1_100)
        // The third 90 MB clip takes the folder past 256 MB: the oldest goes.
        DashcamClipsRepository.publishRecordedClip(app, recording(90), "WelnoTix_3.mp4", 256)
        val clips = DashcamClipsRepository.listClips(app)
        // Only the two newer clips remain, listed newest first.
        assertEquals(listOf("WelnoTix_3.mp4", "WelnoTix_2.mp4"), clips.map { it.displayName })
        // The size comes from the stored file: 90 × 1024 × 1024 bytes.
        assertEquals(90L * 1024 * 1024, clips.first().sizeBytes)
        assertTrue(oldest.id !in clips.map { it.id })

        // Deleting a listed clip returns true and leaves only the other one.
        assertTrue(DashcamClipsRepository.deleteClip(app, clips.first()))
        assertEquals(listOf("WelnoTix_2.mp4"), DashcamClipsRepository.listClips(app).map { it.displayName })
    }
}
