/*
 * Recording writes each segment to a private cache file from createTempWorkFile, and
 * publishRecordedClip copies it to shared storage and deletes the temp file. On API 29+ the
 * destination is MediaStore under Movies/WelnoTix; on older versions it is the WelnoTix folder in
 * the app's external movies directory. After each successful publish, pruneOldClipsIfNeeded lists
 * every clip and deletes the ones DashcamSpecs.selectClipsToPrune returns. On API 29+ a clip is
 * only listed, and so only pruned, if its display name matches the "WelnoTix_%" LIKE pattern and it
 * is no longer pending. Open and share hand the stored URI string to other apps through intents.
 */
package com.welnotix.offerreader.dashcam

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import java.io.File

/**
 * Publicacao de segmentos Dashcam em armazenamento externo, listagem e
 * limpeza ciclica.
 *
 * - **API 29+**: MediaStore, subpasta `Movies/WelnoTix`.
 * - **API <= 28**: app-specific external movies dir, silent (sem permissao).
 *
 * Nenhum grant WRITE_EXTERNAL_STORAGE e necessario em API 29+.
 */
object DashcamClipsRepository {

    private const val TAG = "WelnoTixDashcamStore"
    /**
     * Used both when publishing and when listing, so both steps resolve the same folder.
     */
    private const val SUBFOLDER = "WelnoTix"

    /**
     * Cria um arquivo temporario privado para gravar o segmento
     * (copiado depois para storage externo).
     */
    fun createTempWorkFile(context: Context): File {
        val dir = File(context.cacheDir, "dashcam_tmp").apply { mkdirs() }
        // The name comes from the current millisecond, so two calls in the same millisecond return
        // the same file.
        return File(dir, "seg_${System.currentTimeMillis()}.mp4")
    }

    /**
     * Limpa arquivos temporarios orfaos com mais de 10 minutos (ex.: o app
     * morreu durante gravacao antes de copiar para a Galeria). Best-effort.
     */
    fun cleanupStaleTempFiles(context: Context) {
        // Errors are swallowed, so a failure here never reaches the caller.
        runCatching {
            val dir = File(context.cacheDir, "dashcam_tmp")
            if (!dir.exists()) return@runCatching
            dir.listFiles()?.forEach { file ->
                if (file.isFile && (System.currentTimeMillis() - file.lastModified()) > 10 * 60_000L) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Copia um MP4 privado para Galeria/storage: MediaStore (API 29+) ou
     * diretorio de filmes do app (API <= 28).
     */
    fun publishRecordedClip(
        context: Context,
        tempMp4: File,
        displayName: String,
        maxStorageMb: Int
    ): DashcamClipInfo? {
        // Anything under 4096 bytes counts as a failed recording; for example, a 2_000-byte file
        // is deleted and null is returned.
        if (!tempMp4.exists() || tempMp4.length() < 4096L) {
            runCatching { tempMp4.delete() }
            return null
        }
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            publishViaMediaStore(context, tempMp4, displayName)
        } else {
            publishToAppMoviesDir(context, tempMp4, displayName)
        }
        // The temp file is removed whether or not publishing succeeded, so the only remaining copy
        // is the published one.
        runCatching { tempMp4.delete() }
        // Pruning runs only after a successful publish, and the new clip already counts against
        // the budget.
        if (result != null) {
            pruneOldClipsIfNeeded(context, maxStorageMb)
        }
        return result
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun publishViaMediaStore(
        context: Context,
        tempMp4: File,
        displayName: String
    ): DashcamClipInfo? {
        val resolver = context.applicationContext.contentResolver
        val startedAt = System.currentTimeMillis()
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            // These columns hold seconds, so 12_345 ms is stored as 12.
            put(MediaStore.Video.Media.DATE_ADDED, startedAt / 1000L)
            put(MediaStore.Video.Media.DATE_MODIFIED, startedAt / 1000L)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.Video.Media.RELATIVE_PATH,
                    "${Environment.DIRECTORY_MOVIES}/$SUBFOLDER"
                )
                // A pending row stays hidden until the copy finishes, and listClipsMediaStore
                // skips pending rows, so a half-written clip is never listed or pruned.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
        }

        // If the insert throws or returns null, no row exists and nothing needs cleaning up.
        val uri = runCatching {
            resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        }.getOrNull() ?: return null

        return try {
            // A null stream makes error() throw, which sends control to the catch block so the
            // empty row is removed.
            resolver.openOutputStream(uri)?.use { out ->
                tempMp4.inputStream().use { input -> input.copyTo(out, 65536) }
            } ?: error("openOutputStream retornou null")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val publish = ContentValues().apply {
                    put(MediaStore.Video.Media.IS_PENDING, 0)
                }
                // Clearing the pending flag makes the clip visible to listClips and to other apps.
                resolver.update(uri, publish, null, null)
            }

            // The size is read from the temp file, which still exists because the caller deletes
            // it only after this returns.
            DashcamClipInfo(
                id = uri.lastPathSegment ?: displayName,
                displayName = displayName,
                uriString = uri.toString(),
                sizeBytes = tempMp4.length(),
                createdAtMs = startedAt
            )
        } catch (t: Throwable) {
            Log.e(TAG, "Falha ao publicar video no MediaStore", t)
            // Deleting the row keeps a failed copy from leaving a pending, unlisted entry behind.
            runCatching { resolver.delete(uri, null, null) }
            null
        }
    }

    private fun publishToAppMoviesDir(
        context: Context,
        tempMp4: File,
        displayName: String
    ): DashcamClipInfo? {
        // Falls back to internal filesDir when external storage is unavailable; listClipsLegacy
        // uses the same fallback, so both see the same directory.
        val dir = (context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: context.filesDir)
            .let { File(it, SUBFOLDER) }
            .apply { mkdirs() }
        val dest = File(dir, displayName)
        return runCatching {
            // overwrite = true means a second clip with the same displayName replaces the first.
            // Any copy error yields null.
            tempMp4.copyTo(dest, overwrite = true)
            DashcamClipInfo(
                id = dest.name,
                displayName = dest.name,
                // The FileProvider URI that listClipsLegacy also gives, so open and share work.
                uriString = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", dest).toString(),
                sizeBytes = dest.length(),
                createdAtMs = dest.lastModified()
            )
        }.getOrNull()
    }

    /**
     * Lista clipes Dashcam existentes em ordem decrescente de data
     * (mais recentes primeiro).
     */
    fun listClips(context: Context): List<DashcamClipInfo> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listClipsMediaStore(context)
        } else {
            listClipsLegacy(context)
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun listClipsMediaStore(context: Context): List<DashcamClipInfo> {
        val resolver = context.applicationContext.contentResolver
        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DURATION
        )
        // The LIKE pattern limits results to this app's naming scheme, and IS_PENDING = 0 drops
        // rows still being written.
        val selection = "${MediaStore.Video.Media.DISPLAY_NAME} LIKE ? AND " +
            "${MediaStore.Video.Media.IS_PENDING} = 0"
        val selectionArgs = arrayOf("WelnoTix_%")
        val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC"

        val list = mutableListOf<DashcamClipInfo>()
        // If the query throws, whatever rows were read before the failure are returned, possibly
        // none.
        runCatching {
            resolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                val dateCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
                val durCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idCol)
                    val itemUri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        id
                    )
                    list.add(
                        DashcamClipInfo(
                            id = id.toString(),
                            displayName = cursor.getString(nameCol) ?: "WelnoTix.mp4",
                            uriString = itemUri.toString(),
                            sizeBytes = cursor.getLong(sizeCol).coerceAtLeast(0L),
                            createdAtMs = cursor.getLong(dateCol) * 1000L,
                            durationMs = cursor.getLong(durCol).coerceAtLeast(0L)
                        )
                    )
                }
            }
        }
        return list
    }

    private fun listClipsLegacy(context: Context): List<DashcamClipInfo> {
        val dir = (context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: context.filesDir)
            .let { File(it, SUBFOLDER) }
        if (!dir.exists()) return emptyList()
        // A null listFiles result gives an empty list. Files are sorted newest first by
        // modification time, matching the MediaStore order.
        return dir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".mp4") }
            ?.sortedByDescending { it.lastModified() }
            ?.map { file ->
                DashcamClipInfo(
                    id = file.name,
                    displayName = file.name,
                    // A content URI from the app's FileProvider, since a file URI in an intent
                    // makes startActivity throw from API 24 on.
                    uriString = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file).toString(),
                    sizeBytes = file.length(),
                    createdAtMs = file.lastModified()
                )
            }
            ?: emptyList()
    }

    /**
     * Returns true only if a content row was removed or the file was deleted. Any exception gives
     * false.
     */
    fun deleteClip(context: Context, clip: DashcamClipInfo): Boolean {
        return runCatching {
            val uri = Uri.parse(clip.uriString)
            // content URIs come from the MediaStore path and, through the FileProvider, from the
            // legacy path; anything else is treated as a file URI.
            if (uri.scheme == "content") {
                context.applicationContext.contentResolver.delete(uri, null, null) > 0
            } else {
                // file://
                File(uri.path ?: return false).delete()
            }
        }.getOrDefault(false)
    }

    /**
     * Aplica o orcamento ciclico: remove os clipes escolhidos por
     * [DashcamSpecs.selectClipsToPrune] para o teto configurado em MB
     * (minimo de 256 MB).
     */
    fun pruneOldClipsIfNeeded(context: Context, maxStorageMb: Int): Int {
        // The configured MB value is raised to at least 256 and then converted to bytes: 100
        // becomes 256 × 1_048_576 = 268_435_456, and 1024 becomes 1_073_741_824.
        val maxBytes = maxStorageMb.toLong().coerceAtLeast(256L) * 1024L * 1024L
        // A fresh listing, newest first on both storage paths, is what selectClipsToPrune
        // receives.
        val current = listClips(context)
        val toDelete = DashcamSpecs.selectClipsToPrune(current, maxBytes)
        var deleted = 0
        // Only successful deletions are counted; clips that fail to delete are still listed on the
        // next call.
        toDelete.forEach { clip ->
            if (deleteClip(context, clip)) deleted += 1
        }
        if (deleted > 0) {
            Log.i(TAG, "Limpeza ciclica Dashcam removeu $deleted clipe(s) antigo(s)")
        }
        return deleted
    }

    /** Abre o clipe no player de video do usuario (ACTION_VIEW). */
    fun openClipInPlayer(context: Context, clip: DashcamClipInfo): Boolean {
        // Any exception, for example when no installed app handles the intent, makes this return
        // false.
        return runCatching {
            val uri = Uri.parse(clip.uriString)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "video/mp4")
                // NEW_TASK lets a non-Activity context start the player, and the read grant lets
                // it open a content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            true
        }.getOrDefault(false)
    }

    fun shareClip(context: Context, clip: DashcamClipInfo): Boolean {
        return runCatching {
            val uri = Uri.parse(clip.uriString)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "video/mp4"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The flag goes on the chooser intent, because that is the intent actually started
            // from this context.
            context.startActivity(
                Intent.createChooser(intent, "Compartilhar gravação WelnoTix")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        }.getOrDefault(false)
    }
}
