/*
 * Immutable result of one cognitive check: the score out of maxScore, with a summary and
 * timestamp.
 */
package com.example.safetyapp.domain.model

data class CognitiveCheckRecord(
    val id: Long = 0,
    val score: Int,
    val maxScore: Int,
    val summary: String,
    val timestampMillis: Long
)
