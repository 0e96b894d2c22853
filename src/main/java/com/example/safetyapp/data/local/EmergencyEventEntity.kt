/*
 * Plain record of one emergency event, with optional coordinates and a resolved flag defaulting to
 * false.
 */
package com.example.safetyapp.data.local

data class EmergencyEventEntity(
    val id: Long = 0,
    val type: String,
    val details: String,
    val latitude: Double?,
    val longitude: Double?,
    val timestampMillis: Long,
    val resolved: Boolean = false
)
