/*
 * Mirrors each emitted FamilySecurityPrefs into SafetyViewModel's UI state, replacing only the
 * securityPrefs field.
 */
package com.example.safetyapp.presentation.viewmodel

import com.example.safetyapp.data.local.FamilySecurityPrefs
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Colector 1: prefs de segurança/família reflectidos em SafetyUiState. */
internal class ObserveAllStreamsPrefsCollector(
    private val viewModel: SafetyViewModel
) : FlowCollector<FamilySecurityPrefs> {
    /**
     * update retries the copy atomically, so collectors writing other fields at the same time
     * never overwrite each other.
     */
    override suspend fun emit(value: FamilySecurityPrefs) {
        viewModel._uiState.update { it.copy(securityPrefs = value) }
    }
}
