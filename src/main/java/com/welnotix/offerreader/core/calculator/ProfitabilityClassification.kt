/*
 * Grades given to each metric and to the overall offer; INCOMPLETO marks missing data.
 */
package com.welnotix.offerreader.core.calculator

enum class ProfitabilityClassification { VERDE, AMARELO, VERMELHO, INCOMPLETO }
