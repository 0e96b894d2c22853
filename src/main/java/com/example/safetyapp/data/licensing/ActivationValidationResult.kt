/*
 * Outcome of an activation check; invalid results keep the defaults.
 */
package com.example.safetyapp.data.licensing

data class ActivationValidationResult(
    val valid: Boolean,
    val phase: Int = 1,
    val label: String = "",
    val activatedViaOwnerTotp: Boolean = false
)
