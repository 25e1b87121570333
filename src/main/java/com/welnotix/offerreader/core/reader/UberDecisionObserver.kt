/*
 * Classifies a driver's taps on a ride-offer card and the screen states that follow, using only
 * normalized on-screen text, accessibility view ids and OCR rectangles. Every text input first
 * goes through normalize: lowercased, accents stripped, whitespace collapsed. The token lists are
 * then matched as substrings, usually over all lines joined with " | ". A tap is judged either
 * from the clicked node's texts and ids (detectFromClickedNode) or from its bounds against button
 * zones that extractOfferButtonScreenRects rebuilds from OCR lines. classifyUberScreen checks
 * screen states in a fixed priority order, and several public helpers reuse the same veto lists.
 */
package com.welnotix.offerreader.core.reader

import com.welnotix.offerreader.core.model.OcrDocument
import com.welnotix.offerreader.core.model.OcrRect
import java.text.Normalizer

/**
 * Classifica toques do motorista na Uber (nodes clicados e coordenadas do gesto) e estados de tela visíveis.
 */
object UberDecisionObserver {

    /**
     * Public timing thresholds in milliseconds, for example 45_000 is 45 s and 2_100_000 is 35
     * min. The classification methods in this object take no time arguments and do not read these
     * values.
     */
    const val DECISION_WINDOW_MS = 45_000L

    const val MIN_IDLE_REJECT_ELAPSED_MS = 2_800L
    const val MIN_SCREEN_TRANSITION_MS = 1_500L
    const val ACCEPT_CONFIRMATION_SPAN_MS = 650L

    const val EARLY_CLICK_WINDOW_MS = 6_500L
    const val IDLE_CONFIRMATION_SPAN_MS = 900L

    const val MIN_TIME_SINCE_OFFER_VISIBLE_FOR_ACCEPT_MS = 1_100L
    const val MIN_TIME_SINCE_OFFER_VISIBLE_FOR_IDLE_MS = 1_400L
    const val MIN_TIME_SINCE_OFFER_VISIBLE_FOR_QUEUED_DISMISS_MS = 3_000L
    const val QUEUED_DISMISS_CONFIRMATION_SPAN_MS = 1_300L

    const val RADAR_CONFIRMATION_WINDOW_MS = 24_000L
    const val RADAR_LOSS_WATCH_MS = 16_000L

    const val RIDER_CANCEL_COOLDOWN_MS = 25_000L
    /** 35 min. */
    const val RIDER_CANCEL_LOOKBACK_MS = 2_100_000L

    /** 35 min. */
    const val DEFERRED_QUEUED_CONFIRM_WINDOW_MS = 2_100_000L
    const val MIN_QUEUED_DISMISS_ELAPSED_MS = 4_200L

    /**
     * Compared against the whole normalized text, so one-character labels such as "x" count only
     * when a node's text is exactly that glyph or word, not whenever the letter appears.
     */
    private val REJECT_CLICK_EXACT = setOf(
        "x", "✕", "×", "fechar", "recusar", "rejeitar", "dispensar", "ignorar",
        "decline", "reject", "dismiss", "close",
    )

    /**
     * Substring matches over normalized text, which is why entries have no accents, for example
     * "Não aceitar" arrives as "nao aceitar".
     */
    private val REJECT_CLICK_CONTAINS = listOf(
        "recusar",
        "rejeitar",
        "dispensar",
        "nao aceitar",
        "nao afeta a ta",
        "fechar oferta",
        "fechar solicitacao",
        "fechar cartao",
        "cancelar oferta",
        "cancelar solicitacao",
        "dispensar viagem",
        "decline",
        "reject",
        "dismiss",
        "close offer",
    )

    /**
     * Substring matches over normalized view ids. A hit is ignored when the same id also carries a
     * NON_OFFER_CANCEL_ID_TOKENS entry.
     */
    private val REJECT_VIEW_ID_TOKENS = listOf(
        "decline", "reject", "dismiss", "upfront_close", "upfront_reject", "offer_close",
        "offer_dismiss", "cancel_offer", "close_offer", "btn_close", "close_button",
        "radar_dismiss", "reject_button", "dismiss_button", "close_icon", "close_btn",
    )

    /**
     * Ids containing these trip-cancel tokens are vetoed both as reject and as accept evidence, so
     * a cancel-trip button is never read as an offer decision.
     */
    private val NON_OFFER_CANCEL_ID_TOKENS = listOf(
        "cancel_trip", "cancel_ride", "trip_cancel", "end_trip",
    )

    /**
     * Substring matches, so short entries such as "match" or "accept" also hit any longer label
     * that contains them. Texts containing "nao aceitar" or "cancelar" are filtered out before
     * this list is consulted.
     */
    private val ACCEPT_CLICK_CONTAINS = listOf(
        "aceitar",
        "escolher",
        "tenho interesse",
        "lenho interesse",
        "lenno interesse",
        "tenno interesse",
        "corresponder",
        "confirmar corrida",
        "aceitar viagem",
        "aceitar entrega",
        "aceitar exclusivo",
        "iniciar navegacao",
        "iniciar a navegacao",
        "start navigation",
        "accept",
        "match",
        "i'm interested",
        "im interested",
    )

    /**
     * An id counts as accept only if it contains none of REJECT_VIEW_ID_TOKENS or
     * NON_OFFER_CANCEL_ID_TOKENS. For example, an id holding both "accept" and "reject" is never
     * accept evidence.
     */
    private val ACCEPT_VIEW_ID_TOKENS = listOf(
        "accept_button",
        "accept_offer",
        "upfront_accept",
        "radar_match",
        "match_button",
        "btn_accept",
        "offer_accept",
        "trip_radar_match",
        "offer_cta",
        "trip_offer_accept",
        "accept_cta",
        "interested_button",
        "radar_accept",
        "confirm_offer",
        "accept_btn",
        "accept",
    )

    /**
     * classifyUberScreen checks this list before it looks for offer-card markers, so a screen
     * reading "confirmando" is MATCHING_LOADING even if card text is still visible.
     */
    private val LOADING_TOKENS = listOf(
        "confirmando",
        "combinando",
        "verificando solicitacao",
        "verificando disponibilidade",
        "procurando correspondencia",
        "conectando",
        "matching",
        "confirming",
    )

    /** Textos que são CTA principal de oferta (não chips de modo de trabalho). */
    private val OFFER_BUTTON_EXACT_OR_PREFIX = listOf(
        "aceitar",
        "escolher",
        "tenho interesse",
        "lenho interesse",
        "lenno interesse",
        "tenno interesse",
        "corresponder",
        "accept",
    )

    /**
     * Matches a route leg in either of two shapes: "5 min (2,3 km)", or "(12 minutos - 4 km)" with
     * the time and distance together inside parentheses.
     */
    private val OFFER_ROUTE_SEGMENT_REGEX = Regex(
        "\\b\\d+\\s*min(?:utos?)?\\s*\\(\\s*\\d+[.,]?\\d*\\s*(?:km|m)\\s*\\)|" +
            "\\(\\s*\\d+\\s*min(?:utos?)?\\s*[,·•\\-]?\\s*\\d+[.,]?\\d*\\s*(?:km|m)\\s*\\)",
    )
    /**
     * Matches a rating that starts with 4 or 5 and has two decimals, followed by a count in
     * parentheses ("4,95 (120)") or by a ride count ("4.92 · 350 corridas").
     */
    private val OFFER_RATING_REGEX = Regex("\\b[45][.,]\\d{2}\\s*\\(\\s*\\d+\\s*\\)|\\b[45][.,]\\d{2}\\s*[·•\\-\\s]*\\+?\\d+\\s*corridas?")

    /** Linhas curtas típicas de navegação (distância até a curva), não cartão de oferta. */
    private val NAV_TURN_DISTANCE_REGEX = Regex("^\\d{1,4}\\s*m$|^\\d+[.,]\\d+\\s*km$")

    /**
     * Used only to locate the top of the offer card when building the close-button zone. The check
     * accepts only lines that lie above the accept zone.
     */
    private val OFFER_TOP_MARKER_TOKENS = listOf(
        "exclusivo",
        "comfort",
        "uberx",
        "priority",
        "black",
        "flash",
        "moto",
        "est. de r",
        "est de r",
        "radar de viagens",
        "envios",
        "entrega",
        "negocia",
        "prioritario",
        "pop nova",
        "perfil essencial",
        "perfil premium",
    )

    /**
     * Textos estruturais do cartão de oferta; a presença de qualquer um indica que a oferta
     * ainda está na tela.
     */
    private val OFFER_CARD_STRUCTURAL_TOKENS = listOf(
        "est. de r",
        "est de r",
        "ganhos uber pro",
        "retirada prioritaria",
        "fora do local de destino",
        "radar de viagens",
        "exclusivo",
        "incluido para retirada",
        "incluida para retirada",
        "nao afeta a ta",
        "perfil essencial",
        "perfil premium",
        "tarifa base dinamica",
        "dirigir entre areas",
        "escolha uma",
        "km ate o embarque",
    )

    /**
     * Consulted only when the screen has no offer-card markers and no idle tokens. Broad entries
     * such as "proxima viagem" therefore only decide screens where the card is gone.
     */
    private val QUEUED_TRIP_ACCEPTED_TOKENS = listOf(
        "proxima viagem adicionada",
        "viagem adicionada a fila",
        "adicionada a fila",
        "viagem adicionada",
        "corrida adicionada",
        "proxima solicitacao aceita",
        "1 viagem na fila",
        "viagem na fila",
        "corrida na fila",
        "viagem em fila",
        "corrida em fila",
        "1 na fila",
        "proxima viagem confirmada",
        "proxima viagem",
        "proxima corrida",
        "viagem aceita",
        "corrida aceita",
        "solicitacao aceita",
        "next trip added",
        "trip added to queue",
        "added to queue",
        "queued trip",
        "next trip",
        "trip accepted",
    )

    /**
     * Street words, connectors and common place names that would match unrelated streets. Tokens
     * found here are dropped before the two-token fallback in matchesPendingOriginStreet.
     */
    private val GENERIC_STREET_STOPWORDS = setOf(
        "da", "de", "do", "das", "dos", "e", "em", "no", "na", "para",
        "rua", "avenida", "alameda", "travessa", "rodovia", "praca", "estrada",
        "jardim", "vila", "parque", "residencial", "conjunto", "bairro", "centro",
        "sao", "santo", "santa", "jose", "maria", "joao", "paulo", "pedro",
        "antonio", "araraquara", "sp", "brasil",
    )

    /**
     * Tela de viagem/corrida/entrega ativa após aceite (navegação até o embarque ou botão de início).
     */
    private val TRIP_ACTIVE_ACCEPTED_TOKENS = listOf(
        "indo buscar",
        "buscar passageiro",
        "local de embarque",
        "ponto de embarque",
        "chegar ao embarque",
        "a caminho do embarque",
        "dirija ate o local",
        "aguardando passageiro",
        "aguardando o passageiro",
        "passageiro aguardando",
        "encontre o passageiro",
        "iniciar viagem",
        "iniciar corrida",
        "iniciar uberx",
        "iniciar comfort",
        "iniciar black",
        "iniciar priority",
        "iniciar entrega",
        "iniciar envio",
        "deslize para iniciar",
        "chegou ao local",
        "cheguei ao local",
        "a caminho do passageiro",
        "buscar o passageiro",
        "coletar pedido",
        "confirmar coleta",
        "retirar pedido",
        "tempo de espera",
        "navegar ate o embarque",
        "picking up",
        "heading to pickup",
        "start trip",
        "arrived at pickup",
        "waiting for rider",
        "slide to start",
    )

    /**
     * Cabeçalho de viagem/corrida já ativa (instruções de navegação ou status de embarque/espera).
     */
    private val EXISTING_ACTIVE_TRIP_HEADER_TOKENS = listOf(
        "vire a esquerda",
        "vire a direita",
        "siga em frente",
        "pegue a saida",
        "rotatoria",
        "navegar",
        "limite",
        "iniciar viagem",
        "concluir viagem",
        "finalizar viagem",
        "deslize para",
        "indo buscar",
        "aguardando passageiro",
        "tempo de espera",
    )

    /**
     * Avisos de que a oferta não está mais disponível (expirou ou foi atribuída a outro motorista).
     */
    private val OFFER_UNAVAILABLE_TOKENS = listOf(
        "esta solicitacao nao esta mais disponivel",
        "solicitacao nao esta mais disponivel",
        "esta viagem nao esta mais disponivel",
        "esta oferta nao esta mais disponivel",
        "esta oferta expirou",
        "viagem aceita por outro",
        "outro motorista aceitou",
        "todas as solicitacoes foram atendidas",
        "voce perdeu esta viagem",
        "nao foi possivel corresponder",
        // EN
        "request no longer available",
        "matched to another driver",
        "no longer available",
        "all requests matched",
    )

    /**
     * Estados de fim de viagem por cancelamento do passageiro.
     */
    private val RIDER_CANCELED_TOKENS = listOf(
        "usuario cancelou",
        "o usuario cancelou",
        "passageiro cancelou",
        "o passageiro cancelou",
        "cliente cancelou",
        "o cliente cancelou",
        "viagem cancelada pelo usuario",
        "viagem cancelada pelo passageiro",
        "corrida cancelada pelo usuario",
        "corrida cancelada pelo passageiro",
        "viagem cancelada",
        "corrida cancelada",
        "solicitacao cancelada",
        "entrega cancelada",
        // EN
        "rider canceled",
        "rider cancelled",
        "passenger canceled",
        "passenger cancelled",
        "trip canceled",
        "trip cancelled",
    )

    /**
     * Estado idle (online/offline, buscando viagens).
     */
    private val IDLE_ONLINE_TOKENS = listOf(
        "voce esta online",
        "procurando viagens",
        "encontrando viagens",
        "procurando solicitacoes",
        "procurando entregas",
        "buscando viagens",
        "buscando corridas",
        "procurando corridas",
        "aguardando corridas",
        "voce esta offline",
        "ir online",
        // EN
        "you're online",
        "you are online",
        "finding trips",
        "looking for trips",
    )

    /**
     * @param clickedViewId viewIdResName do node clicado (best-effort).
     * @param additionalViewIds demais view ids associados ao toque.
     */
    fun detectFromClickedNode(
        clickedTexts: List<String>,
        clickedViewId: String? = null,
        additionalViewIds: List<String> = emptyList(),
    ): DecisionObservation? {
        // Empty strings are dropped after normalization, so whitespace-only node texts add no
        // evidence.
        val normalized = clickedTexts.map(::normalize).filter { it.isNotEmpty() }
        // View ids go through the same normalize as texts, so token checks are case-insensitive;
        // blank ids are skipped.
        val viewIds = buildList {
            clickedViewId?.takeIf { it.isNotBlank() }?.let { add(normalize(it)) }
            additionalViewIds.filter { it.isNotBlank() }.forEach { add(normalize(it)) }
        }

        // Hard blocks antes de qualquer classificação de decisão.
        if (normalized.any { it.contains("nao aceitar") }) {
            // "nao aceitar" contains "aceitar", so it must be settled first or the accept list
            // would claim it. It is the highest-confidence outcome here at 0.99.
            return DecisionObservation(ObservedDriverDecision.REJECTED, "uber_click_reject", 0.99)
        }

        // A reject-looking id is enough on its own, unless it is a trip-cancel id.
        val clickedRejectId = viewIds.any { id ->
            NON_OFFER_CANCEL_ID_TOKENS.none { id.contains(it) } &&
                REJECT_VIEW_ID_TOKENS.any { id.contains(it) }
        }
        val acceptViewId = viewIds.any { id ->
            REJECT_VIEW_ID_TOKENS.none { id.contains(it) } &&
                NON_OFFER_CANCEL_ID_TOKENS.none { id.contains(it) } &&
                ACCEPT_VIEW_ID_TOKENS.any { id.contains(it) }
        }
        // Texts with "nao aceitar" or "cancelar" never count as accept evidence. The check is
        // exact or substring; the substring test already covers equality.
        val acceptTextMatch = normalized.filter { !it.contains("nao aceitar") && !it.contains("cancelar") }.any { text ->
            ACCEPT_CLICK_CONTAINS.any { text == it || text.contains(it) }
        }
        val rejectTextMatch = normalized.any { text ->
            text in REJECT_CLICK_EXACT ||
                REJECT_CLICK_CONTAINS.any { text.contains(it) }
        }

        // A reject view id wins even over accept text, while reject text loses to any accept
        // evidence. Example: texts ["recusar", "aceitar"] with no ids set both matches, so
        // isReject is false and the click falls through to accept.
        val isReject = clickedRejectId ||
            (rejectTextMatch && !acceptTextMatch && !acceptViewId)

        if (isReject) {
            return DecisionObservation(ObservedDriverDecision.REJECTED, "uber_click_reject", 0.98)
        }
        // With neither reject nor accept evidence, the caller gets null rather than a guess.
        if (!acceptTextMatch && !acceptViewId) return null

        val acceptedText = normalized.filter { !it.contains("nao aceitar") && !it.contains("cancelar") }
        // Start-navigation labels are checked before the radar hint so they always report
        // "uber_click_start_nav". The fourth argument is false, the slot that carries radarHint
        // below.
        if (acceptedText.any { text ->
                listOf("iniciar navegacao", "iniciar a navegacao", "start navigation")
                    .any { text.contains(it) }
            }
        ) {
            return DecisionObservation(ObservedDriverDecision.ACCEPTED, "uber_click_start_nav", 0.99, false)
        }

        // The radar hint comes either from interest-style text or from any view id containing
        // "match", "radar" or "interest". An accept button whose id has "match_button" is
        // therefore labelled radar.
        val radarHint = acceptedText.any { text ->
            listOf(
                "tenho interesse",
                "lenho interesse",
                "lenno interesse",
                "tenno interesse",
                "corresponder",
                "match",
                "interested",
            ).any { text.contains(it) }
        } || viewIds.any { id -> listOf("match", "radar", "interest").any { id.contains(it) } }

        // Radar taps get lower confidence (0.92 versus 0.98) and pass radarHint as the fourth
        // argument.
        val label = if (radarHint) "uber_click_radar_match" else "uber_click_accept"
        return DecisionObservation(
            ObservedDriverDecision.ACCEPTED,
            label,
            if (radarHint) 0.92 else 0.98,
            radarHint,
        )
    }

    /**
     * Acessibilidade às vezes entrega texto errado, vazio ou node não clicável.
     * As coordenadas ainda indicam se o gesto aconteceu sobre o CTA ou sobre o X.
     */
    fun detectFromClickBounds(
        clickRect: OcrRect?,
        acceptButtonRect: OcrRect?,
        rejectButtonRect: OcrRect?,
        containerHeightPx: Float = 0f,
    ): DecisionObservation? {
        // A missing rect, or one with zero or negative width or height, gives no bounds-based
        // decision.
        if (clickRect == null || clickRect.width <= 0f || clickRect.height <= 0f) return null
        // When the container height is known, a click rect taller than 32% of it is treated as not
        // a button tap. Example: a 700 px tall node in a 2000 px container exceeds 640 and returns
        // null.
        if (containerHeightPx > 0f && clickRect.height > containerHeightPx * 0.32f) return null

        // Each zone is optional; a null zone simply cannot be hit.
        val acceptHit = acceptButtonRect?.let { rectsOverlapOrContainCenter(it, clickRect) } == true
        val rejectHit = rejectButtonRect?.let { rectsOverlapOrContainCenter(it, clickRect) } == true

        // Exactly one zone must be hit. If overlapping zones are both hit, or neither is, the
        // method ends in null.
        if (acceptHit && !rejectHit) {
            return DecisionObservation(
                ObservedDriverDecision.ACCEPTED,
                "uber_click_accept_bounds",
                0.94,
            )
        }
        if (rejectHit && !acceptHit) {
            return DecisionObservation(
                ObservedDriverDecision.REJECTED,
                "uber_click_reject_bounds",
                0.94,
            )
        }
        return null
    }

    /**
     * Maps OCR coordinates from a scaled capture back to screen space: divide by scale, then add
     * the offset. Example: left 100 with scale 0.5 and offsetX 20 gives 220.
     */
    private fun OcrRect.toScreen(
        scale: Float,
        offsetX: Float,
        offsetY: Float,
    ): OcrRect = OcrRect(
        left = (left / scale) + offsetX,
        top = (top / scale) + offsetY,
        right = (right / scale) + offsetX,
        bottom = (bottom / scale) + offsetY,
    )

    /**
     * Recupera coordenadas do CTA e do X a partir das linhas do OCR da oferta.
     * Assim o observador não precisa confiar na leitura textual do gesto para decidir aceite/recusa.
     */
    fun extractOfferButtonScreenRects(
        doc: OcrDocument,
        offsetX: Float = 0f,
        offsetY: Float = 0f,
        scale: Float = 1f,
        containerRect: OcrRect? = null,
    ): Pair<OcrRect?, OcrRect?> {
        // Scales of 0.05 or less, including zero and negatives, fall back to 1 so the division in
        // toScreen cannot blow up.
        val safeScale = scale.takeIf { it > 0.05f } ?: 1f
        val lines = doc.activeLinesSorted()
            .map { normalize(it.text) to it.boundingBox.toScreen(safeScale, offsetX, offsetY) }
        // With no OCR lines there is nothing to anchor either zone, so both come back null.
        if (lines.isEmpty()) return null to null

        // Horizontal bounds come from containerRect when given, otherwise from the widest span of
        // the text lines.
        val minLeft = containerRect?.left ?: lines.minOf { it.second.left }
        val maxRight = containerRect?.right ?: lines.maxOf { it.second.right }
        // Width is floored at 200 px so the fractional offsets below stay meaningful. Example:
        // lines spanning only 120 px are treated as 200 px wide.
        val width = (maxRight - minLeft).coerceAtLeast(200f)

        // A line qualifies when it equals a CTA label or starts with the label plus a space, so
        // "aceitar viagem" qualifies and "aceitaram" does not. The interest phrases qualify
        // anywhere in the line.
        val acceptCandidates = lines.filter { (text, _) ->
            OFFER_BUTTON_EXACT_OR_PREFIX.any { prefix ->
                text == prefix || text.startsWith("$prefix ") ||
                    text.contains("tenho interesse") || text.contains("lenho interesse") || text.contains("lenno interesse")
            }
        }
        // The lowest candidate (largest top) becomes the zone, spanning the full width minus 10 px
        // each side and padded vertically by max(34, 1.15 × height). Example: a line at top 1500
        // and bottom 1560 has height 60, padding 69, and yields 1431..1629.
        val acceptRect = acceptCandidates.maxByOrNull { (_, rect) -> rect.top }?.second?.let { rect ->
            val padding = maxOf(34f, rect.height * 1.15f)
            OcrRect(
                left = minLeft + 10f,
                top = (rect.top - padding).coerceAtLeast(0f),
                right = maxRight - 10f,
                bottom = rect.bottom + padding,
            )
        }

        // The card top is the highest line above the accept zone that carries a product/marker
        // token or a price such as "r$ 12".
        val cardTopMarkerTop = lines
            .filter { (text, rect) ->
                (acceptRect == null || rect.bottom < acceptRect.top) &&
                    (
                        OFFER_TOP_MARKER_TOKENS.any { token -> text.contains(token) } ||
                            Regex("""r\$\s*\d""").containsMatchIn(text)
                        )
            }
            .minOfOrNull { (_, rect) -> rect.top }
        // The close line is the first that is an X glyph or the "nao afeta a ta" phrase, centred
        // in the right 42% of the width and at most 130 px below the card top. It is grown by 42
        // px on each side, with its left edge kept at or beyond 68% of the width and its right
        // edge kept within maxRight + 8.
        val closeRect = lines.firstOrNull { (text, rect) ->
            (text == "x" || text == "×" || text == "✕" || text.contains("nao afeta a ta")) &&
                rect.centerX >= minLeft + width * 0.58f &&
                (cardTopMarkerTop == null || rect.top <= cardTopMarkerTop + 130f)
        }?.second?.let { textRect ->
            OcrRect(
                left = maxOf(textRect.left - 42f, minLeft + width * 0.68f),
                top = maxOf(textRect.top - 42f, 0f),
                right = minOf(maxRight + 8f, textRect.right + 42f),
                bottom = textRect.bottom + 42f,
            )
        } ?: cardTopMarkerTop?.let {
            // With no visible X, the close zone is assumed at the card's top-right. It covers the
            // right 26% of the width, from 36 px above to 125 px below the marker. Example:
            // maxRight 1080 and width 1000 give a left edge of 820.
            OcrRect(
                left = maxRight - width * 0.26f,
                top = maxOf(it - 36f, 0f),
                right = maxRight + 8f,
                bottom = it + 125f,
            )
        }

        // Returns (accept zone, close zone), and either may be null. The pair lines up with the
        // acceptButtonRect and rejectButtonRect parameters of detectFromClickBounds.
        return acceptRect to closeRect
    }

    /**
     * A click hits a zone if its centre lies inside the zone. Otherwise the hit needs the overlap
     * to cover at least 35% of the click's own area.
     */
    private fun rectsOverlapOrContainCenter(zone: OcrRect, click: OcrRect): Boolean {
        val cx = click.centerX
        val cy = click.centerY
        if (cx in zone.left..zone.right && cy in zone.top..zone.bottom) return true
        val overlapLeft = maxOf(zone.left, click.left)
        val overlapTop = maxOf(zone.top, click.top)
        val overlapRight = minOf(zone.right, click.right)
        val overlapBottom = minOf(zone.bottom, click.bottom)
        // A zero-area overlap, such as edges only touching, counts as no hit.
        if (overlapRight <= overlapLeft || overlapBottom <= overlapTop) return false
        val intersection = (overlapRight - overlapLeft) * (overlapBottom - overlapTop)
        // Click area is floored at 1 to keep the division finite. Example: a 100×100 click
        // overlapping 40×100 gives 4000/10000 = 0.40, which is a hit.
        val clickArea = (click.width * click.height).coerceAtLeast(1f)
        return intersection / clickArea >= 0.35f
    }

    /**
     * Detecta se a tela está em um estado de viagem/corrida ativa
     * (cabeçalho de navegação: instruções de turn-by-turn, embarque ou distância de manobra).
     *
     * Retorna `true` se há evidência de tela de navegação/embarque ativa.
     */
    fun hasExistingActiveTripHeader(visibleTexts: List<String>): Boolean {
        // No texts means no evidence of an active trip.
        if (visibleTexts.isEmpty()) return false
        val normalized = visibleTexts.map(::normalize).filter { it.isNotEmpty() }
        // The " | " separator keeps substring tokens from matching across two lines, since no
        // token contains it.
        val joined = normalized.joinToString(" | ")

        // Padrão 1: Tokens de navegação/embarque (instruções de turn-by-turn)
        val hasNavigationToken = EXISTING_ACTIVE_TRIP_HEADER_TOKENS.any { joined.contains(it) }
        // Tokens such as "limite" and "navegar" are broad substrings, so any line containing them
        // is enough.
        if (hasNavigationToken) return true

        // Padrão 2: distância de manobra nas primeiras linhas
        val hasUrgencyCue = normalized.take(5).any { NAV_TURN_DISTANCE_REGEX.matches(it) }
        // Only the first five lines are checked, and a whole line must be a distance. "300 m" and
        // "1,2 km" match, but "2 km" does not, because whole kilometres need a decimal part.
        return hasUrgencyCue
    }

    /**
     * Detecta estado final de corrida cancelada pelo passageiro.
     */
    fun isRiderCanceledScreen(visibleTexts: List<String>): Boolean {
        if (visibleTexts.isEmpty()) return false
        // Normalization happens inside the join, so unlike the other methods empty lines still
        // contribute a separator.
        val joined = visibleTexts.joinToString(" | ") { normalize(it) }
        return RIDER_CANCELED_TOKENS.any { joined.contains(it) }
    }

    /**
     * Retorna o label do sinal que casou a tela de viagem ativa, ou null. Cobre duas formas de prova
     * visual: 1) tokens fortes de viagem ativa ("indo buscar", "iniciar viagem"...); 2) tela de
     * navegação até a origem pendente informada.
     */
    fun findMatchedTripActiveToken(
        visibleTexts: List<String>,
        pendingOrigin: String? = null,
    ): String? {
        if (visibleTexts.isEmpty()) return null
        val joined = visibleTexts.joinToString(" | ") { normalize(it) }
        // A strong trip-active token is returned as the label itself, and the first entry in list
        // order wins.
        TRIP_ACTIVE_ACCEPTED_TOKENS.firstOrNull { joined.contains(it) }?.let { return it }
        // The wordless path runs only when no token matched, and needs a pending origin to
        // succeed.
        if (matchesPendingOriginNavScreen(visibleTexts, pendingOrigin)) return "nav_origin_match"
        return null
    }

    /**
     * Caminho sem palavras: tela de navegação até a origem de uma aceitação pendente, sem sinal de
     * fim nem de oferta. Exige distância de manobra nas primeiras linhas, texto de navegação e a rua
     * de origem presente na tela.
     */
    fun matchesPendingOriginNavScreen(visibleTexts: List<String>, pendingOrigin: String?): Boolean {
        // Without a pending origin there is no street to confirm against, so the screen cannot
        // match.
        if (visibleTexts.isEmpty() || pendingOrigin.isNullOrBlank()) return false
        val normalized = visibleTexts.map(::normalize).filter { it.isNotEmpty() }
        if (normalized.isEmpty()) return false
        val joined = normalized.joinToString(" | ")
        // Cancellation, idle and unavailable screens veto the match before any navigation cue is
        // considered.
        if (RIDER_CANCELED_TOKENS.any { joined.contains(it) }) return false
        if (IDLE_ONLINE_TOKENS.any { joined.contains(it) }) return false
        if (OFFER_UNAVAILABLE_TOKENS.any { joined.contains(it) }) return false
        // Any visible offer CTA also vetoes the match, so a new offer drawn over navigation is not
        // mistaken for the accepted trip.
        if (normalized.any { text ->
                OFFER_BUTTON_EXACT_OR_PREFIX.any { prefix ->
                    text == prefix || text.startsWith("$prefix ") ||
                        listOf("tenho interesse", "lenho interesse", "lenno interesse").any { text.contains(it) }
                }
            }
        ) return false
        // Card structure, route legs and ratings are further signs that an offer card is still
        // showing.
        if (OFFER_CARD_STRUCTURAL_TOKENS.any { joined.contains(it) }) return false
        if (OFFER_ROUTE_SEGMENT_REGEX.containsMatchIn(joined) ||
            OFFER_RATING_REGEX.containsMatchIn(joined)
        ) return false
        // The same whole-line distance test as hasExistingActiveTripHeader, but over the first six
        // lines.
        val maneuverCue = normalized.take(6).any { NAV_TURN_DISTANCE_REGEX.matches(it) }
        // Unlike classifyUberScreen, the navigation text cue here also accepts any
        // TRIP_ACTIVE_ACCEPTED_TOKENS entry.
        val navTextCue = joined.contains("navegar") || joined.contains("limite") ||
            joined.contains("vire a ") || joined.contains("siga em frente") ||
            joined.contains("rotatoria") ||
            TRIP_ACTIVE_ACCEPTED_TOKENS.any { joined.contains(it) }
        // All three cues are required: a maneuver distance, navigation text and the origin street.
        return maneuverCue && navTextCue && matchesPendingOriginStreet(joined, pendingOrigin)
    }

    /**
     * Detecta se a oferta visível é uma oferta de interesse do Radar de Viagens.
     *
     * Retorna true pelo id de modelo UBER_RADAR, pelo CTA de interesse ("Tenho interesse",
     * "Corresponder"...) ou pelo label "Radar de viagens", desde que não haja o CTA "Aceitar"
     * do fluxo normal.
     */
    fun isRadarInterestOffer(
        visibleTexts: List<String>,
        screenModelId: String? = null,
    ): Boolean {
        // Primário: id de modelo do Radar.
        if (!screenModelId.isNullOrBlank() && screenModelId.startsWith("UBER_RADAR", ignoreCase = true)) return true

        // The screen-model id is the only check that works with no texts at all.
        val normalized = visibleTexts.map(::normalize).filter { it.isNotEmpty() }
        if (normalized.isEmpty()) return false

        // CTA principal do fluxo normal: match exato/prefixo `aceitar` num nó isolado.
        val hasStrongNormalOfferCta = normalized.any { text ->
            text == "aceitar" || text.startsWith("aceitar ")
        }
        // An isolated "aceitar" CTA means the normal flow, and it overrides any radar wording on
        // the same screen.
        if (hasStrongNormalOfferCta) return false

        // Here "corresponder" must be the whole line, while the interest phrases may appear
        // anywhere in a line.
        val hasStrongRadarCta = normalized.any { text ->
            text.contains("tenho interesse") ||
                text.contains("lenho interesse") ||
                text.contains("lenno interesse") ||
                text.contains("tenno interesse") ||
                text == "corresponder" ||
                text.contains("i'm interested") ||
                text.contains("im interested")
        }
        if (hasStrongRadarCta) return true

        // Secundário: label "Radar de viagens".
        val joined = normalized.joinToString(" | ")
        // The label "radar de viagens" is the weakest signal and is checked last.
        return joined.contains("radar de viagens") && !hasStrongNormalOfferCta
    }

    /**
     * Detecta a tela de viagem recebida do Radar de Viagens.
     *
     * Sinais confirmatórios:
     * - "Viagem encontrada" / "Corrida encontrada" / "Trip found" / "Match found"
     * - "Iniciar navegação" / "Start navigation"
     * - "Viagem confirmada" / "Você conseguiu esta viagem"
     *
     * Exclusões: tela ainda mostra o CTA de oferta ("Tenho interesse" / "Aceitar"...) → não match.
     */
    fun isRadarTripMatchedScreen(visibleTexts: List<String>): Boolean {
        // Empty input, or input that is empty after normalization, is never a matched screen.
        if (visibleTexts.isEmpty()) return false
        val normalized = visibleTexts.map(::normalize).filter { it.isNotEmpty() }
        if (normalized.isEmpty()) return false

        // Se ainda está mostrando o CTA de oferta, não é matched
        val stillShowingOfferCta = normalized.any { text ->
            OFFER_BUTTON_EXACT_OR_PREFIX.any { prefix ->
                text == prefix || text.startsWith("$prefix ") ||
                    listOf("tenho interesse", "lenho interesse", "lenno interesse").any { text.contains(it) }
            }
        }
        // Any offer CTA still on screen blocks the match, even if a confirmation phrase is also
        // present.
        if (stillShowingOfferCta) return false

        val joined = normalized.joinToString(" | ")
        // Confirmation phrases are matched as substrings of the joined lines.
        return RADAR_TRIP_MATCHED_TOKENS.any { joined.contains(it) }
    }

    /**
     * Frases que o Radar de Viagens usa ao confirmar que o motorista recebeu a corrida.
     */
    private val RADAR_TRIP_MATCHED_TOKENS = listOf(
        "viagem encontrada",
        "corrida encontrada",
        "iniciar navegacao",
        "iniciar a navegacao",
        "viagem confirmada",
        "voce conseguiu esta viagem",
        "trip found",
        "match found",
        "start navigation",
    )

    /**
     * Returns the first state that applies, in this order: validated offer, rider cancel,
     * unavailable, radar match, loading, then either the no-offer-marker branch or
     * OFFER_STILL_VISIBLE. pendingOrigin matters only for the navigation fallback.
     */
    fun classifyUberScreen(
        visibleTexts: List<String>,
        hasValidatedOfferOnScreen: Boolean,
        pendingOrigin: String? = null,
    ): ScreenObservationKind {
        // The caller's own validation of the offer beats every text signal.
        if (hasValidatedOfferOnScreen) return ScreenObservationKind.OFFER_STILL_VISIBLE
        if (visibleTexts.isEmpty()) return ScreenObservationKind.NONE

        val normalized = visibleTexts.map(::normalize).filter { it.isNotEmpty() }
        val joined = normalized.joinToString(" | ")

        // Prioridade máxima: cancelamento do passageiro.
        if (RIDER_CANCELED_TOKENS.any { joined.contains(it) }) {
            // A rider-cancel phrase wins even when offer or navigation text is also visible.
            return ScreenObservationKind.TRIP_CANCELED_BY_RIDER
        }

        // Segunda prioridade: oferta não está mais disponível.
        if (OFFER_UNAVAILABLE_TOKENS.any { joined.contains(it) }) {
            return ScreenObservationKind.OFFER_UNAVAILABLE_REJECTED
        }

        // Terceira prioridade: Radar de Viagens — viagem recebida.
        if (isRadarTripMatchedScreen(visibleTexts)) {
            // isRadarTripMatchedScreen normalizes the raw texts again on its own.
            return ScreenObservationKind.RADAR_TRIP_MATCHED
        }

        // Loading is checked before offer markers, so a card that reads "confirmando" reports
        // MATCHING_LOADING.
        if (LOADING_TOKENS.any { joined.contains(it) }) return ScreenObservationKind.MATCHING_LOADING

        // An offer card is inferred from a CTA line, structural card text, a route leg or a
        // rating. Any one is enough.
        val hasOfferCardMarkers = normalized.any { text ->
            OFFER_BUTTON_EXACT_OR_PREFIX.any { prefix ->
                text == prefix || text.startsWith("$prefix ") ||
                    listOf("tenho interesse", "lenho interesse", "lenno interesse").any { text.contains(it) }
            }
        } || OFFER_CARD_STRUCTURAL_TOKENS.any { joined.contains(it) } ||
            OFFER_ROUTE_SEGMENT_REGEX.containsMatchIn(joined) ||
            OFFER_RATING_REGEX.containsMatchIn(joined)

        // Idle, queued and active-trip states are reported only when no card markers are present.
        // With markers present, the screen falls to OFFER_STILL_VISIBLE at the end.
        if (!hasOfferCardMarkers) {
            if (IDLE_ONLINE_TOKENS.any { joined.contains(it) }) {
                return ScreenObservationKind.IDLE_ONLINE
            }
            // Queued phrases are checked before the active-trip ones, so a screen with both
            // reports QUEUED_TRIP_ACCEPTED.
            if (QUEUED_TRIP_ACCEPTED_TOKENS.any { joined.contains(it) }) {
                return ScreenObservationKind.QUEUED_TRIP_ACCEPTED
            }
            if (TRIP_ACTIVE_ACCEPTED_TOKENS.any { joined.contains(it) }) {
                return ScreenObservationKind.TRIP_ACTIVE_ACCEPTED
            }

            // Same cue set as matchesPendingOriginNavScreen, minus trip-active tokens, which were
            // already handled above.
            val hasManeuverDistanceCue = normalized.take(6).any { NAV_TURN_DISTANCE_REGEX.matches(it) }
            val hasNavigationTextCue = joined.contains("navegar") || joined.contains("limite") ||
                joined.contains("vire a ") || joined.contains("siga em frente") || joined.contains("rotatoria")
            val isMatchingOrigin = matchesPendingOriginStreet(joined, pendingOrigin)

            // Navigation counts as the accepted trip only when the pending origin street is also
            // on screen.
            if (hasManeuverDistanceCue && hasNavigationTextCue && isMatchingOrigin) {
                return ScreenObservationKind.TRIP_ACTIVE_ACCEPTED
            }

            // Sinais de navegação sem a rua de origem não confirmam que é a viagem aceita.
            return ScreenObservationKind.NONE
        }

        return ScreenObservationKind.OFFER_STILL_VISIBLE
    }

    /**
     * Compara a rua da origem pendente (primeiro trecho antes de "," ou " - ") com a tela.
     * Remove o prefixo de via ("Rua", "R.", "Av."...) e números; casa pelo nome inteiro ou por
     * ao menos 2 palavras significativas.
     */
    private fun matchesPendingOriginStreet(joinedNormalizedScreen: String, pendingOrigin: String?): Boolean {
        // A missing or blank origin never matches.
        val origin = pendingOrigin?.takeIf { it.isNotBlank() } ?: return false
        // Only the part before the first "," or " - " is kept. Example: "Rua Voluntários da
        // Pátria, 1500 - Centro" becomes "Rua Voluntários da Pátria".
        val street = origin.split(",", " - ").firstOrNull()?.trim().orEmpty()
        // After normalizing, the leading street-type word and any standalone numbers are removed.
        // The example above becomes "voluntarios da patria".
        val normalizedStreet = normalize(street)
            .replace(Regex("""^(?:rua|r\.?|avenida|av\.?|alameda|al\.?|travessa|tv\.?|rodovia|rod\.?|praca|pca\.?)\s+"""), "")
            .replace(Regex("""\b\d+\b"""), "")
            .replace(Regex("""\s+"""), " ")
            .trim()
        // Cleaned names shorter than 7 characters are rejected as too ambiguous, for example "Rua
        // Ipê" leaves "ipe".
        if (normalizedStreet.length < 7) return false
        // First try: the whole cleaned name as a substring of the screen text.
        if (joinedNormalizedScreen.contains(normalizedStreet)) return true

        // Fallback tokens are alphanumeric words of at least 4 characters that are not stopwords.
        // For the example, "da" is dropped, leaving voluntarios and patria.
        val significantTokens = normalizedStreet
            .split(" ")
            .map { it.replace(Regex("[^a-z0-9]"), "") }
            .filter { it.length >= 4 && it !in GENERIC_STREET_STOPWORDS }
            .distinct()
        // At least two distinct significant tokens are needed. A one-word name such as "setembro"
        // can only match through the full-name check.
        if (significantTokens.size < 2) return false
        // Each token must start a word on screen but may continue, so "patria" also hits
        // "patriarca". At least two tokens must be found.
        return significantTokens.count { token ->
            Regex("""\b${Regex.escape(token)}""").containsMatchIn(joinedNormalizedScreen)
        } >= 2
    }

    /**
     * Lowercases, decomposes to NFD and strips combining marks, then collapses whitespace.
     * Example: "  Não   Aceitar " becomes "nao aceitar". Symbols such as "×" and "✕" pass through
     * unchanged.
     */
    fun normalize(raw: String): String = raw
        .trim()
        .lowercase()
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        .replace(Regex("\\s+"), " ")
        .trim()
}
