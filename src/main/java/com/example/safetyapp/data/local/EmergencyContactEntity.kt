/*
 * Plain record of an emergency contact, with flags for primary and admin roles.
 */
package com.example.safetyapp.data.local

data class EmergencyContactEntity(
    val id: Long = 0,
    val name: String,
    val phone: String,
    val isPrimary: Boolean = false,
    val isAdmin: Boolean = true
)
