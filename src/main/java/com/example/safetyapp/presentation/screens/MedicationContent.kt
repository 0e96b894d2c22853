/*
 * Draws the row at a given index of a medication list as a full-width card. The item's last status
 * picks both the container color and a status label. The card body is handed to
 * MedicationCardContent along with the confirm and delete callbacks and the shared UI state.
 */
package com.example.safetyapp.presentation.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.safetyapp.domain.model.MedicationItem
import com.example.safetyapp.domain.model.MedicationStatus
import com.example.safetyapp.presentation.viewmodel.SafetyUiState

// Renders one medication as a card colored by its last status.
class MedicationContent(
    private val items: List<MedicationItem>,
    private val onConfirmTaken: Function1<MedicationItem, Unit>,
    private val uiState: SafetyUiState,
    private val onDeleteMedication: Function1<MedicationItem, Unit>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val med = items[index]
        // Both when expressions must cover every MedicationStatus, so a new status constant will
        // not compile until it gets a color and a label here.
        val cardColor =
            when (med.lastStatus) {
                MedicationStatus.CONFIRMED -> MaterialTheme.colorScheme.secondaryContainer
                MedicationStatus.MISSED -> MaterialTheme.colorScheme.errorContainer
                MedicationStatus.PENDING -> MaterialTheme.colorScheme.surfaceVariant
            }
        val statusLabel =
            when (med.lastStatus) {
                MedicationStatus.CONFIRMED -> "Confirmado"
                MedicationStatus.MISSED -> "Não confirmado (Familiares avisados)"
                MedicationStatus.PENDING -> "Aguardando horário"
            }
        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = cardColor), content = MedicationCardContent(onConfirmTaken, med, uiState, onDeleteMedication, statusLabel))
    }
}
