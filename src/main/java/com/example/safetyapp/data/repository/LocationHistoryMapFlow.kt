/*
 * Adapts a flow of stored location rows into a flow of domain location points. Each emitted list
 * is converted field by field, and when it emits is left to the upstream flow.
 */
package com.example.safetyapp.data.repository

import com.example.safetyapp.data.local.LocationPointEntity
import com.example.safetyapp.domain.model.LocationPoint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocationHistoryMapFlow(
    private val upstream: Flow<List<LocationPointEntity>>
) : Flow<List<LocationPoint>> {
    override suspend fun collect(collector: FlowCollector<List<LocationPoint>>) {
        // Each upstream list is fully mapped before a single emit, so collectors always see whole
        // snapshots, and an empty list emits an empty list.
        upstream.collect { list ->
            val mapped = list.map {
                LocationPoint(
                    id = it.id,
                    latitude = it.latitude,
                    longitude = it.longitude,
                    accuracyMeters = it.accuracyMeters,
                    addressHint = it.addressHint,
                    timestampMillis = it.timestampMillis,
                    insideSafeZone = it.insideSafeZone
                )
            }
            collector.emit(mapped)
        }
    }
}
