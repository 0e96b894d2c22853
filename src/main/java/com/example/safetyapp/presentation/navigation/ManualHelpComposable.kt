/*
 * Hosts ManualHelpScreen as a navigation destination, passing it only the TTS speaking flag from
 * uiState plus three remembered callbacks that reach SafetyViewModel and, for back, the
 * NavHostController.
 */
package com.example.safetyapp.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.safetyapp.presentation.screens.ManualHelpScreen
import com.example.safetyapp.presentation.viewmodel.SafetyUiState
import com.example.safetyapp.presentation.viewmodel.SafetyViewModel

internal class ManualHelpComposable(
    private val uiState: SafetyUiState,
    private val viewModel: SafetyViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // In onBack, speech is stopped before popping, so leaving the screen ends reassurance
        // speech. The trailing Unit turns the Boolean from popBackStack into Unit, and either key
        // changing rebuilds the lambda.
        ManualHelpScreen(
            isSpeaking = uiState.radioState.isSpeakingTts,
            onBack = remember(viewModel, navController) {
                { viewModel.stopReassuranceSpeech(); navController.popBackStack(); Unit }
            },
            onSpeakGuide = remember(viewModel) {
                { text: String -> viewModel.speakReassuranceNow(text) }
            },
            onStopSpeaking = remember(viewModel) {
                // A bound reference tied to the current viewModel, refreshed by the remember key.
                viewModel::stopReassuranceSpeech
            }
        )
    }

}
