/*
 * Stand-in for ML Kit's TextRecognizer (com.google.mlkit:text-recognition), whose model runs native
 * Android code that cannot load on the JVM. It hands the real recognition to Debian's tesseract
 * (`tesseract <png> - -l por tsv`) and turns its word rows into ML Kit's blocks and lines with boxes.
 * The Task comes from the served com.google.android.gms:play-services-tasks.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TextRecognizer internal constructor(private val language: String) : AutoCloseable {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        executor.execute {
            try {
                source.setResult(recognize(image.bitmap))
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    private fun recognize(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "-", "-l", language, "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val tsv = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "tesseract failed with exit code ${process.exitValue()}" }
            return parseTsv(tsv)
        } finally {
            png.delete()
        }
    }

    /** Word rows (level 5) grouped by block, then by paragraph and line, in tesseract's reading order. */
    private fun parseTsv(tsv: String): Text {
        val blocks = linkedMapOf<String, LinkedHashMap<String, MutableList<List<String>>>>()
        tsv.lineSequence().drop(1).map { it.split('\t') }
            .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
            .forEach { row ->
                blocks.getOrPut("${row[1]}/${row[2]}") { linkedMapOf() }
                    .getOrPut("${row[3]}/${row[4]}") { mutableListOf() }
                    .add(row)
            }
        return Text(blocks.values.map { lines ->
            Text.TextBlock(lines.values.map { words ->
                val box = Rect()
                words.forEach { w ->
                    val left = w[6].toInt()
                    val top = w[7].toInt()
                    box.union(left, top, left + w[8].toInt(), top + w[9].toInt())
                }
                Text.Line(words.joinToString(" ") { it[11].trim() }, box)
            })
        })
    }

    override fun close() {
        executor.shutdown()
    }
}
