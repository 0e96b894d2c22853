/*
 * Records one status outcome for a medication, copying its name alongside the scheduled time and
 * action time in milliseconds.
 */
package com.example.safetyapp.domain.model

data class MedicationLog(
    val id: Long = 0,
    val medicationId: Long,
    val medicationName: String,
    val scheduledTimeMillis: Long,
    val status: MedicationStatus,
    val actionTimeMillis: Long
)
