/*
 * Callable wrapper that passes a cognitive check's score, maximum and summary straight to the
 * repository.
 */
package com.example.safetyapp.domain.usecase

import com.example.safetyapp.domain.repository.SafetyRepository

class RecordCognitiveCheckUseCase(private val repository: SafetyRepository) {
    suspend operator fun invoke(score: Int, maxScore: Int, summary: String) =
        repository.recordCognitiveCheck(score, maxScore, summary)
}
