/*
 * Puts each emitted list of EmergencyEvent into the emergencyEvents field of the view model's UI
 * state.
 */
package com.example.safetyapp.presentation.viewmodel

import com.example.safetyapp.domain.model.EmergencyEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Colector 7: lista de eventos de emergência. */
internal class ObserveAllStreamsEventCollector(
    private val viewModel: SafetyViewModel
) : FlowCollector<List<EmergencyEvent>> {
    /**
     * Only that field changes, because the data-class copy carries the rest of the state over.
     */
    override suspend fun emit(value: List<EmergencyEvent>) {
        viewModel._uiState.update { it.copy(emergencyEvents = value) }
    }
}
