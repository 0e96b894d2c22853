/*
 * Exposes stored emergency event lists as domain events. Each collect call collects the source
 * through a new mapping collector.
 */
package com.example.safetyapp.data.repository

import com.example.safetyapp.data.local.EmergencyEventEntity
import com.example.safetyapp.domain.model.EmergencyEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveEmergencyEventsFlow(
    private val source: Flow<List<EmergencyEventEntity>>,
    private val repository: SafetyRepositoryImpl
) : Flow<List<EmergencyEvent>> {
    override suspend fun collect(collector: FlowCollector<List<EmergencyEvent>>) {
        // The repository is handed on to every collector this flow creates.
        source.collect(ObserveEmergencyEventsCollector(collector, repository))
    }

}
