/*
 * Defines the single contract through which the domain use cases reach app state. Family security
 * settings are exposed as one StateFlow and changed by plain setters, and stored records are
 * watched as Flows. Record changes, geofence setup, medication logging and emergency dispatch run
 * as suspend calls, and every use case in the package forwards to it.
 */
package com.example.safetyapp.domain.repository

import android.net.Uri
import com.example.safetyapp.data.local.FamilySecurityPrefs
import com.example.safetyapp.domain.model.CognitiveCheckRecord
import com.example.safetyapp.domain.model.EmergencyContact
import com.example.safetyapp.domain.model.EmergencyEvent
import com.example.safetyapp.domain.model.EmergencyEventType
import com.example.safetyapp.domain.model.FallSensitivity
import com.example.safetyapp.domain.model.GeofenceConfig
import com.example.safetyapp.domain.model.LocationPoint
import com.example.safetyapp.domain.model.MedicationItem
import com.example.safetyapp.domain.model.MedicationLog
import com.example.safetyapp.domain.model.SosDispatchResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface SafetyRepository {
    /**
     * A StateFlow always holds a value, so callers can read the current settings synchronously as
     * well as collect later changes.
     */
    val securityPrefs: StateFlow<FamilySecurityPrefs>
    fun updatePatientName(name: String)
    fun verifyAdminPin(pin: String): Boolean
    fun updateAdminPin(newPin: String)
    fun setFallDetectionEnabled(enabled: Boolean)
    fun setFallSensitivity(sensitivity: FallSensitivity)
    fun setWhatsAppOnlySos(enabled: Boolean)
    fun setScreenPinningEnabled(enabled: Boolean)
    fun setBiometricEnabled(enabled: Boolean)
    /**
     * The outcome, including any failure, is carried in the Result, which holds a GeofenceConfig
     * on success.
     */
    suspend fun setHomeGeofenceFromCurrentLocation(radiusMeters: Float): Result<GeofenceConfig>
    suspend fun configureHomeGeofence(
        label: String,
        latitude: Double,
        longitude: Double,
        radiusMeters: Float,
        isActive: Boolean
    ): Result<Unit>
    fun completeOnboarding()
    fun activateAccessCode(sixDigitCode: String): Result<String>
    fun logoutAccessLicense()

    fun observeContacts(): Flow<List<EmergencyContact>>
    /**
     * The flow emits a nullable config, so collectors must handle the case with no home geofence.
     */
    fun observeHomeGeofence(): Flow<GeofenceConfig?>
    fun observeMedications(): Flow<List<MedicationItem>>
    fun observeMedicationLogs(): Flow<List<MedicationLog>>
    fun observeLocationHistory(): Flow<List<LocationPoint>>
    fun observeEmergencyEvents(): Flow<List<EmergencyEvent>>
    fun observeCognitiveChecks(): Flow<List<CognitiveCheckRecord>>

    suspend fun saveContact(contact: EmergencyContact)
    suspend fun deleteContact(contact: EmergencyContact)
    suspend fun saveMedication(medication: MedicationItem)
    suspend fun deleteMedication(medication: MedicationItem)
    suspend fun rescheduleAllActiveMedications()

    suspend fun confirmMedicationTaken(medicationId: Long)
    suspend fun reportMedicationMissed(
        medicationId: Long,
        medicationName: String,
        scheduledMillis: Long
    )
    suspend fun recordCurrentLocationSnapshot(): LocationPoint?
    suspend fun handleGeofenceTransition(geofenceId: String, entered: Boolean)
    suspend fun recordCognitiveCheck(score: Int, maxScore: Int, summary: String)
    /**
     * The defaults raise a manual SOS with no custom reason and a call attempt. Kotlin forbids
     * overrides from redeclaring defaults, so these apply to every implementation.
     */
    suspend fun sendEmergencyAlert(
        type: EmergencyEventType = EmergencyEventType.SOS_MANUAL,
        customReason: String? = null,
        initiateCall: Boolean = true
    ): SosDispatchResult

    suspend fun deleteEmergencyEvent(eventId: Long)
    suspend fun clearEmergencyEvents()
    suspend fun resolveEmergencyEvent(eventId: Long)

    /**
     * The nullable Uri means callers must be ready for no report being produced.
     */
    suspend fun exportMedicalReportPdf(): Uri?
}
