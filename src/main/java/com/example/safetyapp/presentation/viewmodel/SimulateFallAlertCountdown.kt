/*
 * Simulates a fall alert by republishing a shrinking countdown on FallAlertBus each second and
 * raising SOS through the view model if nobody dismisses it.
 */
package com.example.safetyapp.presentation.viewmodel

import com.example.safetyapp.data.emergency.FallAlertBus
import com.example.safetyapp.data.emergency.PendingFallAlert
import com.example.safetyapp.domain.model.EmergencyEventType
import kotlinx.coroutines.delay

/** Simulação de queda: contagem de 20s e SOS se o alerta não for cancelado. */
internal class SimulateFallAlertCountdown(
    private val now: Long,
    private val viewModel: SafetyViewModel
) {
    suspend fun run() {
        // Publishes 20 down to 1 with a one-second wait after each, so SOS fires about 20 seconds
        // in.
        var remaining = 20
        while (remaining > 0) {
            FallAlertBus.updateCountdown(
                PendingFallAlert(
                    peakGForce = 3.4f,
                    detectedAtMs = now,
                    secondsRemaining = remaining
                )
            )
            delay(1_000L)
            // A null pending alert after the wait means it was dismissed, and returning here skips
            // the SOS.
            if (FallAlertBus.pendingFallAlert.value == null) return
            remaining--
        }
        FallAlertBus.cancelAlert()
        viewModel.triggerSOS(
            EmergencyEventType.FALL_DETECTED,
            "Simulação de queda (sem resposta em 20s)"
        )
    }
}
