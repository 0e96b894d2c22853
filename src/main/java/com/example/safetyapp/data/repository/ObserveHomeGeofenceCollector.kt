/*
 * Converts each emitted home geofence row, which may be absent, into a domain config and forwards
 * it downstream.
 */
package com.example.safetyapp.data.repository

import com.example.safetyapp.data.local.GeofenceConfigEntity
import com.example.safetyapp.domain.model.GeofenceConfig

import kotlinx.coroutines.flow.FlowCollector

class ObserveHomeGeofenceCollector(
    private val downstream: FlowCollector<GeofenceConfig?>
) : FlowCollector<GeofenceConfigEntity?> {
    override suspend fun emit(value: GeofenceConfigEntity?) {
        // A null row becomes a null config, so downstream is still told when no home zone is
        // stored.
        downstream.emit(
            value?.let {
                GeofenceConfig(it.id, it.label, it.latitude, it.longitude, it.radiusMeters, it.isActive)
            }
        )
    }
}
