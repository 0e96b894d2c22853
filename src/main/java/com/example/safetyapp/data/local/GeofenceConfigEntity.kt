/*
 * One circular safe zone: center coordinates, radius in meters, and an active flag.
 */
package com.example.safetyapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "geofence_config")
data class GeofenceConfigEntity(
    @PrimaryKey val id: String = "HOME_SAFE_ZONE",
    val label: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Float,
    val isActive: Boolean
)
