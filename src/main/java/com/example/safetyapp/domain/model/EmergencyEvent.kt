/*
 * Immutable emergency occurrence of one type, whose coordinates may be null and which starts
 * unresolved.
 */
package com.example.safetyapp.domain.model

data class EmergencyEvent(
    val id: Long = 0,
    val type: EmergencyEventType,
    val details: String,
    val latitude: Double?,
    val longitude: Double?,
    val timestampMillis: Long,
    val resolved: Boolean = false
)
