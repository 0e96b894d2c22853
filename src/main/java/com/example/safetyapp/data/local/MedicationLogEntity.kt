/*
 * Room row recording one action on a scheduled dose, keeping the medication's name alongside its
 * id in each log.
 */
package com.example.safetyapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "medication_logs")
data class MedicationLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val medicationId: Long,
    val medicationName: String,
    val scheduledTimeMillis: Long,
    val status: String,
    val actionTimeMillis: Long
)
