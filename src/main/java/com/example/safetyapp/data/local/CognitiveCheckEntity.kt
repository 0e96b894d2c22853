/*
 * Plain record of one cognitive check: its score, maximum score, summary and time.
 */
package com.example.safetyapp.data.local

data class CognitiveCheckEntity(
    val id: Long = 0,
    val score: Int,
    val maxScore: Int,
    val summary: String,
    val timestampMillis: Long
)
