/*
 * FamilyPreferences' rules: a fresh install's defaults and a device id made once and kept; a new
 * admin PIN replaces the default; patient names are trimmed (blank -> "Usuário"); saving/clearing
 * the licence flips isAccessLicensed with the masked key; an unknown stored sensitivity reads LOW.
 */
package com.example.safetyapp.data.local

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.safetyapp.SafetyApplication
import com.example.safetyapp.domain.model.FallSensitivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Several tests build a second FamilyPreferences(app) to show that a value is stored, not just
 * held in the first instance's state.
 */
@RunWith(AndroidJUnit4::class)
class FamilyPreferencesTest {

    private val app = ApplicationProvider.getApplicationContext<SafetyApplication>()
    private val prefs = app.preferences

    @Test
    fun freshDefaults_andDeviceIdKept() {
        val s = prefs.state.value
        assertEquals("Usuário", s.patientName)
        // On a fresh install the default PIN verifies.
        assertTrue(prefs.verifyPin("1234"))
        assertTrue(s.isDefaultPin)
        assertTrue(s.biometricEnabled)
        assertTrue(s.fallDetectionEnabled)
        assertEquals(FallSensitivity.LOW, s.fallSensitivity)
        assertFalse(s.isAccessLicensed())
        assertTrue(s.deviceId.isNotBlank())
        // A new instance reads the same id, so the id is made once and stored, not generated for
        // each instance.
        assertEquals(s.deviceId, FamilyPreferences(app).state.value.deviceId)
    }

    @Test
    fun newPinReplacesDefault_andNamesAreTrimmed() {
        prefs.updateAdminPin("9876")
        assertTrue(prefs.verifyPin("9876"))
        assertFalse(prefs.verifyPin("1234"))
        assertFalse(prefs.state.value.isDefaultPin)
        // A fresh instance also accepts the new PIN, so the change is persisted.
        assertTrue(FamilyPreferences(app).verifyPin("9876"))

        // A name of spaces only trims to empty and falls back to "Usuário".
        prefs.setPatientName("   ")
        assertEquals("Usuário", prefs.state.value.patientName)
        prefs.setPatientName("  Maria  ")
        assertEquals("Maria", prefs.state.value.patientName)
    }

    @Test
    fun savingAndClearingLicenceFlipsIt() {
        val deviceId = prefs.state.value.deviceId
        prefs.saveAccessLicense(phase = 1, label = "Licença de teste", code = "123456")
        assertTrue(prefs.state.value.isAccessLicensed())
        // The mask keeps the first two and the last two characters with two bullets between them:
        // "123456" gives "12••56".
        assertEquals("12••56", prefs.state.value.licenseKeyMasked)

        prefs.clearAccessLicense()
        val s = prefs.state.value
        assertFalse(s.isAccessLicensed())
        assertEquals("", s.licenseKeyMasked)
        // Clearing the licence leaves the device id unchanged.
        assertEquals(deviceId, s.deviceId)
    }

    @Test
    fun unknownStoredSensitivityReadsLow() {
        prefs.setFallSensitivity(FallSensitivity.HIGH)
        // Writes the raw value straight into the preferences file, bypassing the setter; commit()
        // is synchronous, so the instance built next reads it.
        app.getSharedPreferences("safety_family_security_prefs", Context.MODE_PRIVATE)
            .edit().putString("fall_sensitivity", "EXTREME").commit()
        // The unknown value reads as LOW, not as the HIGH saved just before.
        assertEquals(FallSensitivity.LOW, FamilyPreferences(app).state.value.fallSensitivity)
    }
}
