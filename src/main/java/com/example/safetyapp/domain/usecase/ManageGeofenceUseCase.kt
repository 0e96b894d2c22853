/*
 * Offers two ways to set the home geofence, either from the current location with a chosen radius
 * or from explicit coordinates. Both forward to the repository and return its Result unchanged.
 */
package com.example.safetyapp.domain.usecase

import com.example.safetyapp.domain.model.GeofenceConfig
import com.example.safetyapp.domain.repository.SafetyRepository

class ManageGeofenceUseCase(private val repository: SafetyRepository) {
    suspend fun setFromCurrentLocation(radiusMeters: Float): Result<GeofenceConfig> =
        repository.setHomeGeofenceFromCurrentLocation(radiusMeters)

    suspend fun updateManual(
        label: String,
        latitude: Double,
        longitude: Double,
        radiusMeters: Float,
        isActive: Boolean
    ): Result<Unit> = repository.configureHomeGeofence(label, latitude, longitude, radiusMeters, isActive)
}
