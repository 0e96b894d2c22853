package com.example.safetyapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "medications")
data class MedicationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val dosage: String,
    val hour: Int,
    val minute: Int,
    val isActive: Boolean = true,
    val lastStatus: String = "PENDING",
    val lastConfirmedAt: Long? = null
)
