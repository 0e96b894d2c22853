/*
 * Wraps medication schedule changes for the UI and forwards removals and taken confirmations
 * straight to the repository.
 */
package com.example.safetyapp.domain.usecase

import com.example.safetyapp.domain.model.MedicationItem
import com.example.safetyapp.domain.repository.SafetyRepository

class ManageMedicationScheduleUseCase(private val repository: SafetyRepository) {
    suspend fun addOrUpdate(name: String, dosage: String, hour: Int, minute: Int) {
        // Name and dosage are trimmed and the time is clamped, so hour 25 and minute -3 are saved
        // as 23:00. Every save is marked active, and no id is passed.
        repository.saveMedication(
            MedicationItem(
                name = name.trim(),
                dosage = dosage.trim(),
                hour = hour.coerceIn(0, 23),
                minute = minute.coerceIn(0, 59),
                isActive = true
            )
        )
    }

    suspend fun remove(medication: MedicationItem) = repository.deleteMedication(medication)
    suspend fun confirmTaken(medicationId: Long) = repository.confirmMedicationTaken(medicationId)
}
