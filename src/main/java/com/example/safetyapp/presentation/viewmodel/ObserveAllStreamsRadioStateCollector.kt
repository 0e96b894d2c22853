/*
 * Copies every RadioVoiceState emission into the radioState field of the view model's UI
 * state, leaving the other fields untouched.
 */
package com.example.safetyapp.presentation.viewmodel

import com.example.safetyapp.data.voice.RadioVoiceState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Colector 10: estado do motor de voz (rádio) reflectido em SafetyUiState. */
internal class ObserveAllStreamsRadioStateCollector(
    private val viewModel: SafetyViewModel
) : FlowCollector<RadioVoiceState> {
    /**
     * ObserveAllStreamsRadioLauncher feeds this method when it collects the engine's state.
     */
    override suspend fun emit(value: RadioVoiceState) {
        viewModel._uiState.update { it.copy(radioState = value) }
    }
}
