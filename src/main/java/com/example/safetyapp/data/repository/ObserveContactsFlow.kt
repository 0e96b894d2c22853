/*
 * Exposes stored emergency contact lists as domain contacts. Each collect call runs the source
 * through a new mapping collector.
 */
package com.example.safetyapp.data.repository

import com.example.safetyapp.data.local.EmergencyContactEntity
import com.example.safetyapp.domain.model.EmergencyContact

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveContactsFlow(
    private val source: Flow<List<EmergencyContactEntity>>
) : Flow<List<EmergencyContact>> {
    override suspend fun collect(collector: FlowCollector<List<EmergencyContact>>) {
        source.collect(ObserveContactsCollector(collector))
    }

}
