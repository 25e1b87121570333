/*
 * String constants for the four states a ride decision takes.
 */
package com.welnotix.offerreader.data

object RideDecision {
    const val PENDENTE = "PENDENTE"
    const val ACEITA = "ACEITA"
    const val RECUSADA = "RECUSADA"
    const val CANCELADA = "CANCELADA"
}
