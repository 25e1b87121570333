/*
 * Labels for what the screen shows after a driver acts on an offer: the offer still visible,
 * matching, accepted, queued, canceled, unavailable or idle outcomes, plus NONE.
 */
package com.welnotix.offerreader.core.reader

/**
 * Classificação semântica de tela após ação do motorista.
 */
enum class ScreenObservationKind {
    NONE,
    /** Card de nova oferta ainda na tela. */
    OFFER_STILL_VISIBLE,
    /** Mapa/loading enquanto a corrida ainda não foi combinada. */
    MATCHING_LOADING,
    /** Corrida do radar combinada. */
    RADAR_TRIP_MATCHED,
    /** Corrida ativa pós-aceite. */
    TRIP_ACTIVE_ACCEPTED,
    /** Corrida aceita em fila. */
    QUEUED_TRIP_ACCEPTED,
    /** Corrida cancelada pelo passageiro. */
    TRIP_CANCELED_BY_RIDER,
    /** Oferta indisponível ou rejeitada. */
    OFFER_UNAVAILABLE_REJECTED,
    /** Online, aguardando oferta. */
    IDLE_ONLINE
}
