/*
 * Hosts RadioVoiceScreen as a navigation destination by wrapping each view model action in a
 * remembered callback and passing those callbacks with the held uiState to the screen. Back
 * navigation goes through the NavHostController, and every other action goes through the
 * SafetyViewModel. The uiState field is fixed at construction, so newer state reaches the screen
 * only through a new instance.
 */
package com.example.safetyapp.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.safetyapp.presentation.screens.RadioVoiceScreen
import com.example.safetyapp.presentation.viewmodel.SafetyUiState
import com.example.safetyapp.presentation.viewmodel.SafetyViewModel

// ── Rádio/Voz ─────────────────────────────────────────────────────────────────

internal class RadioVoiceComposable(
    private val uiState: SafetyUiState,
    private val navController: NavHostController,
    private val viewModel: SafetyViewModel
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The trailing Unit makes the lambda return Unit instead of the Boolean that popBackStack
        // gives. Keying on navController rebuilds the lambda only when the controller instance
        // changes, so recomposition hands the screen the same callback.
        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        val onSpeak = remember(viewModel) {
            { text: String -> viewModel.speakReassuranceNow(text) }
        }
        val onStopSpeech = remember(viewModel) {
            // A bound reference to this viewModel instance, so keying remember on viewModel is
            // what rebinds it when the instance changes.
            viewModel::stopReassuranceSpeech
        }
        val onToggleListening = remember(viewModel) {
            { desired: Boolean -> viewModel.toggleRadioListening(desired) }
        }
        val onStartTransmit = remember(viewModel) {
            viewModel::startRadioTransmit
        }
        val onStopTransmit = remember(viewModel) {
            viewModel::stopRadioTransmit
        }
        val onOpenUrgentChannel = remember(viewModel) {
            viewModel::openUrgentLiveVoiceChannel
        }
        // The lambda takes no parameter, so this action always sends the same fixed message and
        // never text from the screen.
        val onSendWhatsApp = remember(viewModel) {
            {
                viewModel.triggerWhatsAppSOS(
                    "Urgência pelo Rádio/Voz: preciso falar com você no WhatsApp"
                )
            }
        }
        RadioVoiceScreen(
            uiState = uiState,
            onBack = onBack,
            onSpeakReassurance = onSpeak,
            onStopSpeech = onStopSpeech,
            onToggleRadioListening = onToggleListening,
            onStartRadioTransmit = onStartTransmit,
            onStopRadioTransmit = onStopTransmit,
            onOpenUrgentVoiceChannel = onOpenUrgentChannel,
            onOpenWhatsAppEmergency = onSendWhatsApp
        )
    }
}
