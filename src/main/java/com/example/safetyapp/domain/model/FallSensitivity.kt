/*
 * Fall-detection sensitivity levels, ordered from LOW to HIGH, each carrying a Portuguese label
 * and description to show the user.
 */
package com.example.safetyapp.domain.model

enum class FallSensitivity(val label: String, val description: String) {
    /**
     * LOW is the level labelled as recommended, trading sensitivity for fewer false alerts.
     */
    LOW(
        label = "Baixa (Recomendada)",
        description = "Evita falsos alertas ao tocar, apoiar ou mexer no celular."
    ),
    MEDIUM(
        label = "Média",
        description = "Equilíbrio entre proteção e proteção contra toques acidentais."
    ),
    HIGH(
        label = "Alta",
        description = "Mais sensível a quedas curtas (pode alertar em batidas fortes)."
    )
}
