/*
 * The licence gate's refusals: a short or wrong code is not valid, and the repository's
 * activateAccessCode fails naming the device id and saves nothing. Device ids have the form
 * XXX-999 from the allowed alphabet. No valid code is ever computed here.
 */
package com.example.safetyapp.data.licensing

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.safetyapp.SafetyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccessLicenseTest {

    @Test
    fun shortAndWrongCodesAreRefused_andNothingIsSaved() {
        val now = 1_700_000_000_000L
        assertFalse(AccessLicenseManager.verifyActivationCode("12345", "ABC-123", nowMillis = now).valid)
        assertFalse(AccessLicenseManager.verifyActivationCode("000000", "ABC-123", nowMillis = now).valid)

        val app = ApplicationProvider.getApplicationContext<SafetyApplication>()
        val deviceId = app.preferences.state.value.deviceId
        val result = app.repository.activateAccessCode("123")
        assertTrue(result.isFailure)
        assertTrue(result.exceptionOrNull()!!.message!!.contains(deviceId))
        val prefs = app.preferences.state.value
        assertFalse(prefs.isAccessLicensed())
        assertEquals("", prefs.licenseKeyMasked)
    }

    @Test
    fun deviceIdIsThreeAllowedLettersDashThreeDigits() {
        val format = Regex("[ABCDEFGHJKLMNPQRSTUVWXYZ2-9]{3}-[0-9]{3}")
        repeat(200) {
            val id = AccessLicenseManager.generateUniqueDeviceId()
            assertTrue(id, format.matches(id))
        }
    }
}
