/*
 * Works out where an offer card sits in a screenshot, names saved card screenshots and picks old
 * ones to delete. The crop is found from OCR lines: the lowest accept or choose button line marks
 * the bottom, and the highest nearby line with a category word or fare marks the top. Both edges
 * get padding scaled to the screen height. Any empty, tiny or bad input gives the whole bitmap
 * back instead. The three functions share no state and can be called in any order.
 */
package com.welnotix.offerreader.data

import com.welnotix.offerreader.core.model.OcrDocument
import com.welnotix.offerreader.core.reader.UberDecisionObserver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object OfferCardScreenshotSpecs {
    /**
     * Lowercase words matched by substring against normalized line text; a hit marks a line as
     * part of the card body.
     */
    private val CARD_START_TOKENS = listOf(
        "comfort",
        "uberx",
        "priority",
        "black",
        "flash",
        "moto",
        "exclusivo",
        "radar de viagens",
        "envios",
        "entrega",
        "est. de r",
        "est de r",
        "negocia",
        "prioritario",
        "pop nova",
        "99pop",
        "perfil essencial",
        "perfil premium"
    )
    /**
     * Matches a fare such as "r$ 12,50"; the lowercase r only matches if the input is already
     * lowercase.
     */
    private val CARD_VALUE_REGEX = Regex("""r\$\s*\d+[.,]\d{2}""")
    /**
     * Includes misread spellings of the same button label so OCR errors still anchor the bottom.
     */
    private val CARD_END_TOKENS = listOf(
        "aceitar",
        "escolher",
        "tenho interesse",
        "lenho interesse",
        "lenno interesse",
        "corresponder",
        "accept"
    )

    fun computeOfferCardCropRect(
        doc: OcrDocument,
        bitmapWidth: Int,
        bitmapHeight: Int
    ): OfferCardCropRect {
        // Even for bad sizes the rect is at least 1x1, so callers never get a zero or negative
        // size.
        if (bitmapWidth <= 0 || bitmapHeight <= 0) {
            return OfferCardCropRect(
                left = 0,
                top = 0,
                width = maxOf(1, bitmapWidth),
                height = maxOf(1, bitmapHeight)
            )
        }

        val lines = doc.activeLinesSorted()
        if (lines.isEmpty()) {
            return OfferCardCropRect(0, 0, bitmapWidth, bitmapHeight)
        }

        val normalizedLines = lines.map { it to UberDecisionObserver.normalize(it.text) }
        // Lines holding the accept/choose buttons mark the bottom of the card.
        val ctaLines = normalizedLines.filter { (_, normalized) ->
            CARD_END_TOKENS.any {
                // The contains check also covers the exact and prefix cases, so any substring hit
                // counts.
                normalized == it ||
                    normalized.startsWith("$it ") ||
                    normalized.contains(it)
            }
        }
        val bottomAnchor = ctaLines.maxOfOrNull { it.first.boundingBox.bottom }
            ?: normalizedLines.maxOf { it.first.boundingBox.bottom }

        // Topmost line above the bottom that names a category or shows a fare.
        val topAnchor = (
            normalizedLines.filter { (line, normalized) ->
                val nearCard = line.boundingBox.bottom <= bottomAnchor + 40f
                // The nearCard check allows 40 px below the bottom anchor, so a fare just under
                // the buttons still counts.
                val looksLikeCard = CARD_START_TOKENS.any(normalized::contains) ||
                    CARD_VALUE_REGEX.containsMatchIn(normalized)
                nearCard && looksLikeCard
            }.minOfOrNull { it.first.boundingBox.top }
                ?: normalizedLines.minOf { it.first.boundingBox.top }
        )

        // The padding grows with the screen. At a height of 2000 the top padding is 70 and the
        // bottom padding is 90.
        val topPadding = maxOf(36, (bitmapHeight * 0.035f).toInt())
        val bottomPadding = maxOf(48, (bitmapHeight * 0.045f).toInt())

        // The top is clamped to [0, h-1] and the bottom to [top+1, h], so the height is always at
        // least 1.
        val top = (topAnchor.toInt() - topPadding).coerceIn(0, maxOf(0, bitmapHeight - 1))
        val bottom = (bottomAnchor.toInt() + bottomPadding).coerceIn(top + 1, bitmapHeight)
        // The crop always spans the full width from left 0; only the rows are trimmed.
        val width = bitmapWidth
        val height = bottom - top

        // Too small a crop is likely a misread; fall back to the full screenshot.
        val minimumHeight = maxOf((bitmapHeight * 0.25f).toInt(), 180)
        // For h=2000 with anchors 1200 and 1700, the crop is 1130..1790, a height of 660. That
        // meets the 500 minimum, so the crop is kept.
        if (height < minimumHeight) {
            return OfferCardCropRect(0, 0, bitmapWidth, bitmapHeight)
        }

        return OfferCardCropRect(
            left = 0,
            top = top,
            width = width,
            height = height
        )
    }

    fun buildScreenshotFileName(
        timestampMs: Long,
        offerValue: Double?,
        category: String?
    ): String {
        // Formats in the JVM default time zone, so the same instant can get different names on
        // different devices.
        val stamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date(timestampMs))
        // A null or non-positive value adds nothing; 23.5 becomes "_R23-50".
        val valuePart = offerValue
            ?.takeIf { it > 0.0 }
            ?.let { "_R" + String.format(Locale.US, "%.2f", it).replace('.', '-') }
            .orEmpty()
        // Keeps at most 14 ASCII letters or digits, so "Uber X!" becomes "_UberX". An all-symbol
        // category adds nothing.
        val categoryPart = category
            ?.trim()
            ?.replace(Regex("[^A-Za-z0-9]+"), "")
            ?.take(14)
            ?.takeIf { it.isNotEmpty() }
            ?.let { "_$it" }
            .orEmpty()
        return "WelnoTix_Card_$stamp$valuePart$categoryPart.jpg"
    }

    fun selectScreenshotsToPrune(
        items: List<OfferCardScreenshotInfo>,
        maxCount: Int
    ): List<OfferCardScreenshotInfo> {
        // Always keeps at least 10. With maxCount 5 and 12 items, the 2 oldest by createdAtMs are
        // returned for pruning.
        val normalizedLimit = maxCount.coerceAtLeast(10)
        if (items.size <= normalizedLimit) {
            return emptyList()
        }
        return items
            .sortedByDescending { it.createdAtMs }
            .drop(normalizedLimit)
    }
}
