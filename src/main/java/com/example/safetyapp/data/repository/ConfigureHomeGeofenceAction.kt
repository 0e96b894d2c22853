/*
 * Saves the home safe zone as a local record and then registers or removes the matching geofence
 * with the location manager. The radius is clamped once, so the stored value and the registered
 * value always match.
 */
package com.example.safetyapp.data.repository

import com.example.safetyapp.data.local.GeofenceConfigEntity

class ConfigureHomeGeofenceAction(
    private val radiusMeters: Float,
    private val repository: SafetyRepositoryImpl,
    private val label: String,
    private val latitude: Double,
    private val longitude: Double,
    private val isActive: Boolean
) {
    suspend operator fun invoke(): Result<Unit> {
        // Keeps the radius between 50 and 5000 metres; for example, 20 becomes 50 and 8000 becomes
        // 5000.
        val safeRadius = radiusMeters.coerceIn(50f, 5000f)
        repository.dao.upsertGeofence(
            GeofenceConfigEntity(
                id = "HOME_SAFE_ZONE",
                label = label.ifBlank { "Casa (Área Segura)" },
                latitude = latitude,
                longitude = longitude,
                radiusMeters = safeRadius,
                isActive = isActive
            )
        )
        // When the zone is active, the result is whatever registration returns. When inactive, the
        // record is still stored with isActive false and the zone is removed, and this branch
        // always returns success.
        return if (isActive) {
            repository.locationManager.registerGeofence("HOME_SAFE_ZONE", latitude, longitude, safeRadius)
        } else {
            repository.locationManager.removeGeofence("HOME_SAFE_ZONE")
            Result.success(Unit)
        }
    }

}
