/*
 * Stores each emitted list of LocationPoint in the locationHistory field of SafetyViewModel's UI state.
 */
package com.example.safetyapp.presentation.viewmodel

import com.example.safetyapp.domain.model.LocationPoint
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Colector 4: lista de pontos de localização. */
internal class ObserveAllStreamsLocationCollector(
    private val viewModel: SafetyViewModel
) : FlowCollector<List<LocationPoint>> {
    /**
     * Nothing is merged: each emission replaces the earlier list, and an empty list clears it.
     */
    override suspend fun emit(value: List<LocationPoint>) {
        viewModel._uiState.update { it.copy(locationHistory = value) }
    }
}
