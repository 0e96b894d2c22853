/*
 * Returns a null key for every medication, letting a lazy list key rows by position.
 */
package com.example.safetyapp.presentation.screens

import com.example.safetyapp.domain.model.MedicationItem

// Default key selector for medication items: no explicit key.
object MedicationKeyDefault : Function1<MedicationItem, String?> {
    override fun invoke(medication: MedicationItem): String? = null
}
