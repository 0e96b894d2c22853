/*
 * Exposes stored cognitive check lists as domain records. Each collect call collects the source
 * again through a new mapping collector, so every collector gets its own pass.
 */
package com.example.safetyapp.data.repository

import com.example.safetyapp.data.local.CognitiveCheckEntity
import com.example.safetyapp.domain.model.CognitiveCheckRecord

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveCognitiveChecksFlow(
    private val source: Flow<List<CognitiveCheckEntity>>
) : Flow<List<CognitiveCheckRecord>> {
    override suspend fun collect(collector: FlowCollector<List<CognitiveCheckRecord>>) {
        source.collect(ObserveCognitiveChecksCollector(collector))
    }

}
