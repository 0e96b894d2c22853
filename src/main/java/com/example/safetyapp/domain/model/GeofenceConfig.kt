/*
 * Circular safe zone around a point; by default it is the active home zone with a 200-metre
 * radius.
 */
package com.example.safetyapp.domain.model

data class GeofenceConfig(
    val id: String = "HOME_SAFE_ZONE",
    val label: String = "Casa (Área Segura)",
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Float = 200f,
    val isActive: Boolean = true
)
