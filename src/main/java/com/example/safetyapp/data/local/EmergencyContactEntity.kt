/*
 * Plain record of an emergency contact, with flags for primary and admin roles and the priority
 * that orders the contact list.
 */
package com.example.safetyapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "emergency_contacts")
data class EmergencyContactEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val phone: String,
    val isPrimary: Boolean = false,
    val isAdmin: Boolean = true,
    val priority: Int = 0
)
