/*
 * Draws the log entry at a given index as one bullet line holding its formatted action time,
 * medication name and a status label.
 */
package com.example.safetyapp.presentation.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.safetyapp.domain.model.MedicationLog
import com.example.safetyapp.domain.model.MedicationStatus

import java.text.SimpleDateFormat
import java.util.Date

// Renders one medication log entry as a single line of text.
class MedicationLogContent(
    private val items: List<MedicationLog>,
    private val dateFormat: SimpleDateFormat
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val log = items[index]
        val statusLabel =
            when (log.status) {
                MedicationStatus.CONFIRMED -> "Confirmado"
                MedicationStatus.MISSED -> "Não confirmado"
                MedicationStatus.PENDING -> "Pendente"
            }
        // actionTimeMillis is read as epoch milliseconds and rendered by the injected dateFormat,
        // so a log for "Vitamin D" reads "• <formatted time> — Vitamin D: <label>".
        Text(text = "• ${dateFormat.format(Date(log.actionTimeMillis))} — ${log.medicationName}: $statusLabel", style = MaterialTheme.typography.bodyMedium)
    }
}
