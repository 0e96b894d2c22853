/*
 * Turns a per-medication content-type selector into an index-based one by reading items[index],
 * for lazy lists that ask by position.
 */
package com.example.safetyapp.presentation.screens

import com.example.safetyapp.domain.model.MedicationItem

// Maps a list index to the content type of the medication at that position.
class MedicationContentType(
    private val contentType: Function1<MedicationItem, Any?>,
    private val items: List<MedicationItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
