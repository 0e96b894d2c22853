/*
 * Hosts CognitiveScreen as a navigation destination, handing it the held uiState and one
 * remembered callback that submits a finished check to SafetyViewModel.
 */
package com.example.safetyapp.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.example.safetyapp.presentation.screens.CognitiveScreen
import com.example.safetyapp.presentation.viewmodel.SafetyUiState
import com.example.safetyapp.presentation.viewmodel.SafetyViewModel

// ── Check cognitivo ───────────────────────────────────────────────────────────

internal class CognitiveComposable(
    private val uiState: SafetyUiState,
    private val viewModel: SafetyViewModel
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The three values reach submitCognitiveCheck unchanged and in order: score, maxScore,
        // summary. The lambda is rebuilt only when the viewModel instance changes.
        CognitiveScreen(
            uiState = uiState,
            onSubmit = remember(viewModel) {
                { score: Int, maxScore: Int, summary: String ->
                    viewModel.submitCognitiveCheck(score, maxScore, summary)
                }
            }
        )
    }
}
