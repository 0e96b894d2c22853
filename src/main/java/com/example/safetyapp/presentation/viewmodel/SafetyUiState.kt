/*
 * Holds one immutable snapshot of the data and flags the safety screens read, from contacts and
 * medications to fall alerts and radio state. As a data class, it is updated through copy, which
 * replaces only the named fields. A default instance has empty lists, null optional values and
 * both flags false.
 */
package com.example.safetyapp.presentation.viewmodel

import android.net.Uri
import com.example.safetyapp.data.emergency.PendingFallAlert
import com.example.safetyapp.data.local.FamilySecurityPrefs
import com.example.safetyapp.data.voice.RadioVoiceState
import com.example.safetyapp.domain.model.CognitiveCheckRecord
import com.example.safetyapp.domain.model.EmergencyContact
import com.example.safetyapp.domain.model.EmergencyEvent
import com.example.safetyapp.domain.model.GeofenceConfig
import com.example.safetyapp.domain.model.LocationPoint
import com.example.safetyapp.domain.model.MedicationItem
import com.example.safetyapp.domain.model.MedicationLog

/**
 * The null in homeGeofence, pendingFallAlert, statusMessage or exportedReportUri means no value,
 * so readers must check for it first. The generated equals compares every field, including list
 * contents, so a copy with unchanged values is equal to the original.
 */
data class SafetyUiState(
    val securityPrefs: FamilySecurityPrefs = FamilySecurityPrefs(),
    val contacts: List<EmergencyContact> = emptyList(),
    val homeGeofence: GeofenceConfig? = null,
    val locationHistory: List<LocationPoint> = emptyList(),
    val medications: List<MedicationItem> = emptyList(),
    val medicationLogs: List<MedicationLog> = emptyList(),
    val emergencyEvents: List<EmergencyEvent> = emptyList(),
    val cognitiveChecks: List<CognitiveCheckRecord> = emptyList(),
    val pendingFallAlert: PendingFallAlert? = null,
    val radioState: RadioVoiceState = RadioVoiceState(),
    val isAdminUnlocked: Boolean = false,
    val isBusy: Boolean = false,
    val statusMessage: String? = null,
    val exportedReportUri: Uri? = null,
)
