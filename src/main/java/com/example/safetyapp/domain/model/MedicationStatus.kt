/*
 * Lists the three states a medication can be in; MedicationItem starts at PENDING by default.
 */
package com.example.safetyapp.domain.model

enum class MedicationStatus {
    PENDING,
    CONFIRMED,
    MISSED
}
