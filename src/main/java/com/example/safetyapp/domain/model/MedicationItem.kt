/*
 * Describes one scheduled medication by name, dosage, hour and minute, with an active flag that
 * defaults to true and a latest status that starts at PENDING with no confirmation time.
 */
package com.example.safetyapp.domain.model

data class MedicationItem(
    val id: Long = 0,
    val name: String,
    val dosage: String,
    val hour: Int,
    val minute: Int,
    val isActive: Boolean = true,
    val lastStatus: MedicationStatus = MedicationStatus.PENDING,
    val lastConfirmedAt: Long? = null
)
