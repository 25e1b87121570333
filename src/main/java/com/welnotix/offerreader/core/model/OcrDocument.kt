package com.welnotix.offerreader.core.model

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
     * Ordena respeitando agrupamento visual por linha. Um bloco cuja
     * diferença vertical para o primeiro bloco da linha é menor que o limiar
     * é considerado da mesma linha e depois a ordem é da esquerda para a direita.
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
        // Rows are fixed first, top to bottom, so the final order is a consistent sort by row and
        // then by left edge.
        var rowTop = Float.NEGATIVE_INFINITY
        var row = -1
        return active.sortedBy { it.boundingBox.top }
            .map { line ->
                if (line.boundingBox.top - rowTop > tolerance) {
                    row += 1
                    rowTop = line.boundingBox.top
                }
                row to line
            }
            .sortedWith(compareBy({ it.first }, { it.second.boundingBox.left }))
            .map { it.second }
    }

    fun medianLineHeight(source: List<OcrLine> = lines): Float {
        val heights = source.map { it.boundingBox.height }.filter { it > 0f }.sorted()
        // For even counts this takes the upper middle value. The result is 20 when no box has
        // positive height.
        return if (heights.isEmpty()) 20f else heights[heights.size / 2]
    }
}
