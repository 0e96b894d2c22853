/*
 * Wraps a flow of stored medication log rows and re-emits each list as domain logs. List order is
 * kept, and the stored status text becomes the status enum. Nothing is cached, so every collect
 * subscribes to the upstream again.
 */
package com.example.safetyapp.data.repository

import com.example.safetyapp.data.local.MedicationLogEntity
import com.example.safetyapp.domain.model.MedicationLog
import com.example.safetyapp.domain.model.MedicationStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MedicationLogsMapFlow(
    private val upstream: Flow<List<MedicationLogEntity>>,
    private val repository: SafetyRepositoryImpl
) : Flow<List<MedicationLog>> {
    override suspend fun collect(collector: FlowCollector<List<MedicationLog>>) {
        // valueOf matches names exactly, so a row whose status reads "pending" in lowercase
        // throws, and runCatching turns that into the fallback instead of failing the whole list.
        upstream.collect { list ->
            val mapped = list.map { entity ->
                // Unknown stored status names fall back to PENDING
                val status = runCatching { MedicationStatus.valueOf(entity.status) }
                    .getOrDefault(MedicationStatus.PENDING)
                MedicationLog(
                    id = entity.id,
                    medicationId = entity.medicationId,
                    medicationName = entity.medicationName,
                    scheduledTimeMillis = entity.scheduledTimeMillis,
                    status = status,
                    actionTimeMillis = entity.actionTimeMillis
                )
            }
            collector.emit(mapped)
        }
    }
}
