/*
 * Mirrors each emitted medication list into the medications field of the view model's UI state.
 */
package com.example.safetyapp.presentation.viewmodel

import com.example.safetyapp.domain.model.MedicationItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Colector 5: lista de medicações. */
internal class ObserveAllStreamsMedicationCollector(
    private val viewModel: SafetyViewModel
) : FlowCollector<List<MedicationItem>> {
    /**
     * update reapplies the copy if another collector changed the state meanwhile, so every field
     * keeps its latest value.
     */
    override suspend fun emit(value: List<MedicationItem>) {
        viewModel._uiState.update { it.copy(medications = value) }
    }
}
