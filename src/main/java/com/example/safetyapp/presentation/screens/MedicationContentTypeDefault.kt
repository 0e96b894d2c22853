/*
 * Gives every medication a null content type, so all rows share one reuse type.
 */
package com.example.safetyapp.presentation.screens

import com.example.safetyapp.domain.model.MedicationItem

// Default content type selector for medication items: no explicit type.
object MedicationContentTypeDefault : Function1<MedicationItem, String?> {
    override fun invoke(medication: MedicationItem): String? = null
}
