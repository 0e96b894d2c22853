/*
 * Replaces the homeGeofence field of the view model's UI state with each emitted GeofenceConfig.
 */
package com.example.safetyapp.presentation.viewmodel

import com.example.safetyapp.domain.model.GeofenceConfig
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Colector 3: configuração da cerca virtual. */
internal class ObserveAllStreamsGeofenceCollector(
    private val viewModel: SafetyViewModel
) : FlowCollector<GeofenceConfig?> {
    /**
     * The copy inside update is atomic, so it cannot lose fields that sibling collectors write at
     * the same time.
     */
    override suspend fun emit(value: GeofenceConfig?) {
        viewModel._uiState.update { it.copy(homeGeofence = value) }
    }
}
