/*
 * One recorded location fix, with its accuracy, an address hint, the time, and whether it fell
 * inside the safe zone.
 */
package com.example.safetyapp.domain.model

data class LocationPoint(
    val id: Long = 0,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val addressHint: String,
    val timestampMillis: Long,
    val insideSafeZone: Boolean
)
