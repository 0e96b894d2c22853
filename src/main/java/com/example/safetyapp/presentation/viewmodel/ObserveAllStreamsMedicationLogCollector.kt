/*
 * Copies each emitted list of MedicationLog into the medicationLogs field of SafetyViewModel's UI
 * state.
 */
package com.example.safetyapp.presentation.viewmodel

import com.example.safetyapp.domain.model.MedicationLog
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Colector 6: registos das tomas de medicação. */
internal class ObserveAllStreamsMedicationLogCollector(
    private val viewModel: SafetyViewModel
) : FlowCollector<List<MedicationLog>> {
    /**
     * Replaces the previous logs wholesale, and an empty list leaves the UI with no logged doses.
     */
    override suspend fun emit(value: List<MedicationLog>) {
        viewModel._uiState.update { it.copy(medicationLogs = value) }
    }
}
