/*
 * Turns a per-log key selector into an index-based one through items[index]; an out-of-range index
 * makes get throw.
 */
package com.example.safetyapp.presentation.screens

import com.example.safetyapp.domain.model.MedicationLog

// Maps a list index to the key of the log entry at that position.
class MedicationLogKey(
    private val key: Function1<MedicationLog, Any>,
    private val items: List<MedicationLog>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
