/*
 * Plain record of one emergency event, with optional coordinates and a resolved flag defaulting to
 * false.
 */
package com.example.safetyapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "emergency_events")
data class EmergencyEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val details: String,
    val latitude: Double?,
    val longitude: Double?,
    val timestampMillis: Long,
    val resolved: Boolean = false
)
