package com.welnotix.offerreader.core.model

import kotlin.math.abs
import kotlin.math.max

data class OcrDocument(
    val imageWidth: Int,
    val imageHeight: Int,
    val lines: List<OcrLine>,
    val sourcePackage: String? = null,
    val captureMethod: String = "ocr",
    /** Regiões visuais que não devem contribuir para a leitura da oferta. */
    val excludedRegions: List<OcrRect> = emptyList()
) {
    /**
     * Ordena respeitando agrupamento visual por linha. Dois blocos cuja
     * diferença vertical é menor que o limiar são considerados da mesma linha
     * e depois a ordem é da esquerda para a direita.
     */
    fun activeLinesSorted(): List<OcrLine> {
        // A line is dropped if at least 35% of its own box lies in any excluded region.
        val active = lines.filter { line ->
            line.text.isNotBlank() && excludedRegions.none { extra -> line.boundingBox.overlapRatioWith(extra) >= 0.35f }
        }
        if (active.isEmpty()) return emptyList()

        // With a median height of 30, the tolerance is 13.5. Medians below about 13.3 fall back to
        // the 6px floor.
        val tolerance = max(6f, medianLineHeight(active) * 0.45f)
        return active.sortedWith { a, b ->
            val dy = a.boundingBox.top - b.boundingBox.top
            when {
                abs(dy) <= tolerance -> a.boundingBox.left.compareTo(b.boundingBox.left)
                else -> dy.compareTo(0f)
            }
        }
    }

    fun medianLineHeight(source: List<OcrLine> = lines): Float {
        val heights = source.map { it.boundingBox.height }.filter { it > 0f }.sorted()
        // For even counts this takes the upper middle value. The result is 20 when no box has
        // positive height.
        return if (heights.isEmpty()) 20f else heights[heights.size / 2]
    }
}
