/*
 * Converts each emitted list of stored emergency contact rows into domain contacts and passes that
 * list on to the downstream collector.
 */
package com.example.safetyapp.data.repository

import com.example.safetyapp.data.local.EmergencyContactEntity
import com.example.safetyapp.domain.model.EmergencyContact

import kotlinx.coroutines.flow.FlowCollector

class ObserveContactsCollector(
    private val downstream: FlowCollector<List<EmergencyContact>>
) : FlowCollector<List<EmergencyContactEntity>> {
    override suspend fun emit(value: List<EmergencyContactEntity>) {
        // Fields are passed by position in this order: id, name, phone, isPrimary, isAdmin.
        downstream.emit(value.map { EmergencyContact(it.id, it.name, it.phone, it.isPrimary, it.isAdmin) })
    }
}
