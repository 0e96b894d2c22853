/*
 * Plain record of one cognitive check: its score, maximum score, summary and time.
 */
package com.example.safetyapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cognitive_checks")
data class CognitiveCheckEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val score: Int,
    val maxScore: Int,
    val summary: String,
    val timestampMillis: Long
)
