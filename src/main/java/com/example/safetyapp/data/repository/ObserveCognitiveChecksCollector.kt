/*
 * Converts each emitted list of stored cognitive check rows into domain records and forwards it
 * downstream, with one downstream emission for every incoming list.
 */
package com.example.safetyapp.data.repository

import com.example.safetyapp.data.local.CognitiveCheckEntity
import com.example.safetyapp.domain.model.CognitiveCheckRecord

import kotlinx.coroutines.flow.FlowCollector

class ObserveCognitiveChecksCollector(
    private val downstream: FlowCollector<List<CognitiveCheckRecord>>
) : FlowCollector<List<CognitiveCheckEntity>> {
    override suspend fun emit(value: List<CognitiveCheckEntity>) {
        // The list order is kept, and an empty list is forwarded as empty.
        downstream.emit(value.map { CognitiveCheckRecord(it.id, it.score, it.maxScore, it.summary, it.timestampMillis) })
    }
}
