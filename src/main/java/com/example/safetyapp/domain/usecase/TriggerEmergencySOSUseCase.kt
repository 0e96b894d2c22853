/*
 * Lets callers raise an emergency alert as a function call and returns the repository's dispatch
 * result. It repeats the repository's defaults of a manual SOS, no reason and a call attempt.
 */
package com.example.safetyapp.domain.usecase

import com.example.safetyapp.domain.model.EmergencyEventType
import com.example.safetyapp.domain.model.SosDispatchResult
import com.example.safetyapp.domain.repository.SafetyRepository

class TriggerEmergencySOSUseCase(private val repository: SafetyRepository) {
    suspend operator fun invoke(
        type: EmergencyEventType = EmergencyEventType.SOS_MANUAL,
        reason: String? = null,
        initiateCall: Boolean = true
    ): SosDispatchResult = repository.sendEmergencyAlert(type, reason, initiateCall)
}
