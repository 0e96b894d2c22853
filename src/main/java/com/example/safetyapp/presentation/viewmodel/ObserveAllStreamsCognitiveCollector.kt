/*
 * Mirrors each emitted list of CognitiveCheckRecord into the cognitiveChecks field of
 * SafetyViewModel's UI state.
 */
package com.example.safetyapp.presentation.viewmodel

import com.example.safetyapp.domain.model.CognitiveCheckRecord
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Colector 8: registos de verificação cognitiva. */
internal class ObserveAllStreamsCognitiveCollector(
    private val viewModel: SafetyViewModel
) : FlowCollector<List<CognitiveCheckRecord>> {
    /**
     * Runs inside update's compare-and-set loop, so writes from the other collectors to the same
     * state are never lost.
     */
    override suspend fun emit(value: List<CognitiveCheckRecord>) {
        viewModel._uiState.update { it.copy(cognitiveChecks = value) }
    }
}
