/*
 * One recorded position fix with accuracy, address hint, timestamp and safe-zone status.
 */
package com.example.safetyapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "location_history")
data class LocationPointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val addressHint: String,
    val timestampMillis: Long,
    val insideSafeZone: Boolean
)
