/*
 * Immutable emergency contact that, unless set otherwise, is an admin but not primary.
 */
package com.example.safetyapp.domain.model

data class EmergencyContact(
    val id: Long = 0,
    val name: String,
    val phone: String,
    val isPrimary: Boolean = false,
    val isAdmin: Boolean = true
)
