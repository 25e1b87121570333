package com.welnotix.offerreader.core.reader

/** Decisão do motorista observada para uma oferta. */
enum class ObservedDriverDecision { ACCEPTED, REJECTED }
