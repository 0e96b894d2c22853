/*
 * Converts each emitted list of stored emergency event rows into domain events and forwards the
 * whole mapped list downstream as a single emission.
 */
package com.example.safetyapp.data.repository

import com.example.safetyapp.data.local.EmergencyEventEntity
import com.example.safetyapp.domain.model.EmergencyEvent
import com.example.safetyapp.domain.model.EmergencyEventType

import kotlinx.coroutines.flow.FlowCollector

class ObserveEmergencyEventsCollector(
    private val downstream: FlowCollector<List<EmergencyEvent>>,
    private val repository: SafetyRepositoryImpl
) : FlowCollector<List<EmergencyEventEntity>> {
    override suspend fun emit(value: List<EmergencyEventEntity>) {
        downstream.emit(
            value.map {
                // If a stored type string matches no EmergencyEventType constant, valueOf throws.
                // runCatching catches that, and the event becomes SOS_MANUAL, so one unknown type
                // neither drops the event nor ends the stream. All other fields are copied
                // unchanged.
                EmergencyEvent(
                    id = it.id,
                    type = runCatching { EmergencyEventType.valueOf(it.type) }.getOrDefault(EmergencyEventType.SOS_MANUAL),
                    details = it.details,
                    latitude = it.latitude,
                    longitude = it.longitude,
                    timestampMillis = it.timestampMillis,
                    resolved = it.resolved
                )
            }
        )
    }
}
