/*
 * Turns a flow of stored medication rows into a flow of domain medication items, one emitted list
 * per upstream list. The schedule hour and minute, active flag and last confirmation time are
 * copied as stored.
 */
package com.example.safetyapp.data.repository

import com.example.safetyapp.data.local.MedicationEntity
import com.example.safetyapp.domain.model.MedicationItem
import com.example.safetyapp.domain.model.MedicationStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MedicationsMapFlow(
    private val upstream: Flow<List<MedicationEntity>>,
    private val repository: SafetyRepositoryImpl
) : Flow<List<MedicationItem>> {
    override suspend fun collect(collector: FlowCollector<List<MedicationItem>>) {
        // An unrecognised last-status name affects only its own item, and the rest of the list is
        // still mapped in upstream order.
        upstream.collect { list ->
            val mapped = list.map { entity ->
                // Unknown stored status names fall back to PENDING
                val lastStatus = runCatching { MedicationStatus.valueOf(entity.lastStatus) }
                    .getOrDefault(MedicationStatus.PENDING)
                MedicationItem(
                    id = entity.id,
                    name = entity.name,
                    dosage = entity.dosage,
                    hour = entity.hour,
                    minute = entity.minute,
                    isActive = entity.isActive,
                    lastStatus = lastStatus,
                    lastConfirmedAt = entity.lastConfirmedAt
                )
            }
            // Emitting runs inside the upstream's collect call, so suspension and cancellation of
            // the collector reach back to the upstream.
            collector.emit(mapped)
        }
    }
}
