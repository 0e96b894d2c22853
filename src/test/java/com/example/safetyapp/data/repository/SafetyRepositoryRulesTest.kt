/*
 * Rules the SOS and medication jobs rest on, through SafetyApplication's own graph: the SOS
 * coordinate fallback to the last saved location point, the conditions for the emergency call, and
 * the missed-dose guards (unknown medication; dose confirmed at or after its scheduled time).
 */
package com.example.safetyapp.data.repository

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.SEND_SMS
import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.safetyapp.SafetyApplication
import com.example.safetyapp.data.local.LocationPointEntity
import com.example.safetyapp.domain.model.MedicationStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Uses the same freshApp setup as the jobs test, so each rule is checked against empty tables.
 */
@RunWith(AndroidJUnit4::class)
class SafetyRepositoryRulesTest {
    private lateinit var app: SafetyApplication

    @Before
    fun setUp() {
        app = freshApp()
    }

    @Test
    fun sosWithoutFixUsesLastSavedPointElseNoCoordinates() = runBlocking {
        // No location permission: no fix comes.
        val blind = app.triggerEmergencySOSUseCase()
        // There is no permission and no saved point, so both coordinates stay null.
        assertEquals(null to null, blind.latitude to blind.longitude)

        // Inserting through the DAO gives a last saved point without any fix, which is still
        // unavailable without permission.
        app.database.safetyDao().insertLocation(
            LocationPointEntity(latitude = -22.9068, longitude = -43.1729, accuracyMeters = 20f,
                addressHint = "Rua A", timestampMillis = System.currentTimeMillis(), insideSafeZone = true)
        )
        // Still without a fix, the SOS takes the coordinates of the saved point.
        val result = app.triggerEmergencySOSUseCase()
        assertEquals(-22.9068 to -43.1729, result.latitude to result.longitude)
        // Two events now exist. The filter drops the earlier one, stored without coordinates.
        val stored = app.repository.observeEmergencyEvents().first().filter { it.latitude != null }.single()
        assertEquals(-22.9068 to -43.1729, stored.latitude to stored.longitude)
    }

    @Test
    fun noCallWithoutContactsNorInWhatsAppOnlyMode() = runBlocking {
        app.grant(CALL_PHONE, SEND_SMS)

        // With no contacts, nothing is texted and no call is placed, even though CALL_PHONE is
        // granted.
        val noContacts = app.triggerEmergencySOSUseCase()
        assertFalse(noContacts.callInitiated)
        assertEquals(0, noContacts.smsSentCount)

        app.saveAnaAndBruno()
        app.repository.setWhatsAppOnlySos(true)
        // initiateCall = true is passed explicitly, yet WhatsApp-only mode still prevents the
        // call.
        val whatsAppOnly = app.triggerEmergencySOSUseCase(initiateCall = true)
        assertFalse(whatsAppOnly.callInitiated)
        assertEquals(2, whatsAppOnly.smsSentCount) // no WhatsApp installed: the texts go by SMS
        assertTrue(app.startedActivities().none { it.action == Intent.ACTION_CALL })
    }

    @Test
    fun missedDoseIsIgnoredForUnknownMedicationOrDoseConfirmedSinceItsTime() = runBlocking {
        // An id with no medication behind it records neither a log nor an event.
        app.repository.reportMedicationMissed(4242L, "Fantasma", System.currentTimeMillis())
        assertTrue(app.repository.observeMedicationLogs().first().isEmpty())

        app.manageMedicationScheduleUseCase.addOrUpdate("Losartana", "50 mg", 8, 0)
        val id = app.repository.observeMedications().first().single().id
        app.manageMedicationScheduleUseCase.confirmTaken(id)
        val confirmedAt = app.repository.observeMedications().first().single().lastConfirmedAt!!
        // A scheduled time equal to the confirmation time counts as confirmed since then, so the
        // miss is ignored.
        app.repository.reportMedicationMissed(id, "Losartana", scheduledMillis = confirmedAt)

        assertEquals(MedicationStatus.CONFIRMED, app.repository.observeMedications().first().single().lastStatus)
        // Only the confirmation's log entry exists, and no emergency event or SMS follows.
        assertEquals(listOf(MedicationStatus.CONFIRMED), app.repository.observeMedicationLogs().first().map { it.status })
        assertTrue(app.repository.observeEmergencyEvents().first().isEmpty())
    }
}
