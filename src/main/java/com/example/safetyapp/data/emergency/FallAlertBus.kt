/*
 * Process-wide holder of the fall alert that is waiting for the person's answer. The fall service
 * (and the family panel's simulation) publish the alert and its shrinking countdown here; the view
 * model collects pendingFallAlert to show the overlay, and cancelAlert clears it back to null.
 */
package com.example.safetyapp.data.emergency

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Alerta de queda pendente: pico do impacto, momento da detecção e segundos até o SOS automático. */
data class PendingFallAlert(
    val peakGForce: Float,
    val detectedAtMs: Long,
    val secondsRemaining: Int
)

object FallAlertBus {
    private val _pendingFallAlert = MutableStateFlow<PendingFallAlert?>(null)
    val pendingFallAlert: StateFlow<PendingFallAlert?> = _pendingFallAlert.asStateFlow()

    /** Publica um novo alerta pendente, com a contagem completa. */
    fun triggerAlert(detectedAtMs: Long, peakGForce: Float = 3.4f, secondsRemaining: Int = 30) {
        _pendingFallAlert.value = PendingFallAlert(
            peakGForce = peakGForce,
            detectedAtMs = detectedAtMs,
            secondsRemaining = secondsRemaining
        )
    }

    /** Publica o alerta com a contagem atualizada. */
    fun updateCountdown(alert: PendingFallAlert) {
        _pendingFallAlert.value = alert
    }

    /** Remove o alerta pendente (pessoa respondeu, ou o SOS já foi enviado). */
    fun cancelAlert() {
        _pendingFallAlert.value = null
    }
}
