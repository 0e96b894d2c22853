/*
 * Turns a per-log content-type selector into an index-based one by reading items[index], for lazy
 * lists that request types by position.
 */
package com.example.safetyapp.presentation.screens

import com.example.safetyapp.domain.model.MedicationLog

// Maps a list index to the content type of the log entry at that position.
class MedicationLogContentType(
    private val contentType: Function1<MedicationLog, Any?>,
    private val items: List<MedicationLog>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
