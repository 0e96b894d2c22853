/*
 * Writes each emitted emergency-contact list into the contacts field of SafetyViewModel's UI
 * state.
 */
package com.example.safetyapp.presentation.viewmodel

import com.example.safetyapp.domain.model.EmergencyContact
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Colector 2: lista de contactos de emergência. */
internal class ObserveAllStreamsContactsCollector(
    private val viewModel: SafetyViewModel
) : FlowCollector<List<EmergencyContact>> {
    /**
     * The whole list replaces the previous one, and an empty emission clears the contacts shown.
     */
    override suspend fun emit(value: List<EmergencyContact>) {
        viewModel._uiState.update { it.copy(contacts = value) }
    }
}
