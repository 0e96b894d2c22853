/*
 * Exposes the stored home geofence as a nullable domain config. Each collect call runs the source
 * through a new mapping collector.
 */
package com.example.safetyapp.data.repository

import com.example.safetyapp.data.local.GeofenceConfigEntity
import com.example.safetyapp.domain.model.GeofenceConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveHomeGeofenceFlow(
    private val source: Flow<GeofenceConfigEntity?>
) : Flow<GeofenceConfig?> {
    override suspend fun collect(collector: FlowCollector<GeofenceConfig?>) {
        source.collect(ObserveHomeGeofenceCollector(collector))
    }

}
