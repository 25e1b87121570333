/*
 * Lists the report's period shortcuts, each with a full display label and a shorter label.
 */
package com.welnotix.offerreader.data

/**
 * Atalhos de período para o relatório.
 */
enum class PeriodReportPreset(
    val label: String,
    val shortLabel: String
) {
    WEEKLY(
        label = "Semanal (7 dias)",
        shortLabel = "Semanal"
    ),
    THIS_MONTH(
        label = "Mês atual",
        shortLabel = "Mês atual"
    ),
    LAST_30_DAYS(
        label = "Últimos 30 dias",
        shortLabel = "30 dias"
    ),
    /**
     * The label speaks of two months, while the name counts days; LAST_90_DAYS does the same with
     * three months.
     */
    LAST_60_DAYS(
        label = "Últimos 2 meses",
        shortLabel = "2 meses"
    ),
    LAST_90_DAYS(
        label = "Últimos 3 meses",
        shortLabel = "3 meses"
    ),
    CUSTOM(
        label = "Período personalizado",
        shortLabel = "Personalizado"
    )
}
