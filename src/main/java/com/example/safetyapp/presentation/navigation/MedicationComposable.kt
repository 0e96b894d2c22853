/*
 * Hosts MedicationScreen as a navigation destination, forwarding add, delete and taken actions to
 * SafetyViewModel. It does this through callbacks remembered per view model instance, so
 * recomposition reuses the same lambdas until the view model changes.
 */
package com.example.safetyapp.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.example.safetyapp.domain.model.MedicationItem
import com.example.safetyapp.presentation.screens.MedicationScreen
import com.example.safetyapp.presentation.viewmodel.SafetyUiState
import com.example.safetyapp.presentation.viewmodel.SafetyViewModel

// ── Medicação ─────────────────────────────────────────────────────────────────

internal class MedicationComposable(
    private val uiState: SafetyUiState,
    private val viewModel: SafetyViewModel
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // onAdd passes name, dose, hour and minute to addMedication in that order, with no range
        // check here.
        MedicationScreen(
            uiState = uiState,
            onAdd = remember(viewModel) {
                { name: String, dose: String, hour: Int, minute: Int ->
                    viewModel.addMedication(name, dose, hour, minute)
                }
            },
            onDelete = remember(viewModel) {
                { item: MedicationItem -> viewModel.deleteMedication(item) }
            },
            onTaken = remember(viewModel) {
                { medicationId: Long -> viewModel.confirmMedicationTaken(medicationId) }
            }
        )
    }

}
