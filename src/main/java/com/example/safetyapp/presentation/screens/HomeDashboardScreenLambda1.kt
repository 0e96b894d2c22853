/*
 * Holds the home dashboard's arguments as a Compose restart callback. The UI state, the click and
 * selection handlers, the home-route function and the changed and defaults ints are stored as
 * fields.
 * When Compose calls invoke with a composer and an int, the arguments are passed on unchanged to
 * HomeDashboardScreen, run as a composable lambda with that composer.
 */
package com.example.safetyapp.presentation.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.example.safetyapp.presentation.viewmodel.SafetyUiState

// Restart lambda that re-invokes the dashboard composable with the captured arguments.
class HomeDashboardScreenLambda1(
    private val uiState: SafetyUiState,
    private val onTriggerSOS: () -> Unit,
    private val onTriggerWhatsAppSOS: () -> Unit,
    private val onStartVoiceCommand: () -> Unit,
    private val onQuickReassureVoice: () -> Unit,
    private val onOpenRadioVoice: () -> Unit,
    private val onOpenManualHelp: () -> Unit,
    private val onNavigateHomeRoute: (Double, Double) -> Unit,
    private val onOpenGeofence: () -> Unit,
    private val onOpenMedications: () -> Unit,
    private val onConfirmMedication: (Long) -> Unit,
    private val onOpenCognitive: () -> Unit,
    private val onOpenFamilyAdmin: () -> Unit,
    private val changed: Int,
    private val defaults: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Nothing is computed here, so argument order alone decides which value reaches which
     * parameter of the target function.
     */
    override fun invoke(composer: Composer?, force: Int) {
        // Captured fields go in declaration order; composer and force reach the lambda. Many fields
        // share the () -> Unit type, so swapping two of them would still compile but wire the
        // handlers to the wrong buttons.
        val restart: @Composable () -> Unit = {
            HomeDashboardScreen(uiState, onTriggerSOS, onTriggerWhatsAppSOS, onStartVoiceCommand, onQuickReassureVoice, onOpenRadioVoice, onOpenManualHelp, onNavigateHomeRoute, onOpenGeofence, onOpenMedications, onConfirmMedication, onOpenCognitive, onOpenFamilyAdmin)
        }
        @Suppress("UNCHECKED_CAST")
        (restart as (Composer?, Int) -> Unit)(composer, force)
    }
}
