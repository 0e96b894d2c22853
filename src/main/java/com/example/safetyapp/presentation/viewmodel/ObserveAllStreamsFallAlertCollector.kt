/*
 * Copies the pending fall alert, or null when there is none, into the pendingFallAlert field of
 * the UI state.
 */
package com.example.safetyapp.presentation.viewmodel

import com.example.safetyapp.data.emergency.PendingFallAlert
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Colector 9: alerta de queda pendente. */
internal class ObserveAllStreamsFallAlertCollector(
    private val viewModel: SafetyViewModel
) : FlowCollector<PendingFallAlert?> {
    /**
     * Null is written through too, so a null emission clears the alert shown in the UI.
     */
    override suspend fun emit(value: PendingFallAlert?) {
        viewModel._uiState.update { it.copy(pendingFallAlert = value) }
    }
}
