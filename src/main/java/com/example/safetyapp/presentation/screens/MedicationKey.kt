/*
 * Turns a per-medication key selector into an index-based one via items[index]; an out-of-range
 * index makes get throw.
 */
package com.example.safetyapp.presentation.screens

import com.example.safetyapp.domain.model.MedicationItem

// Maps a list index to the key of the medication at that position.
class MedicationKey(
    private val key: Function1<MedicationItem, Any>,
    private val items: List<MedicationItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
