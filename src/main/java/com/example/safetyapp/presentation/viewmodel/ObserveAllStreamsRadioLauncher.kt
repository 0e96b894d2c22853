/*
 * Connects the voice engine's state stream to the view model by collecting it with
 * ObserveAllStreamsRadioStateCollector.
 */
package com.example.safetyapp.presentation.viewmodel

import com.example.safetyapp.data.voice.LiveRadioVoiceEngine

/**
 * Recolhe o estado do motor de voz. Como o state é um StateFlow que nunca termina,
 * esta chamada só acaba quando a coroutine é cancelada.
 */
internal class ObserveAllStreamsRadioLauncher(
    private val engine: LiveRadioVoiceEngine,
    private val viewModel: SafetyViewModel
) {
    /**
     * Suspends the caller indefinitely, so it needs its own coroutine to avoid blocking other
     * work.
     */
    suspend fun run() {
        engine.state.collect(ObserveAllStreamsRadioStateCollector(viewModel))
    }
}
