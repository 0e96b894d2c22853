/*
 * Holds family settings as one immutable value, from PIN hash and security toggles to fall
 * detection and license state, and derives license checks from those fields.
 */
package com.example.safetyapp.data.local

import com.example.safetyapp.domain.model.FallSensitivity
import java.security.MessageDigest

data class FamilySecurityPrefs(
    val patientName: String = "Usuário",
    val adminPinHash: String = hashPin("1234"),
    val isDefaultPin: Boolean = true,
    val biometricEnabled: Boolean = true,
    val screenPinningEnabled: Boolean = false,
    val onboardingCompleted: Boolean = false,
    val fallDetectionEnabled: Boolean = true,
    val fallSensitivity: FallSensitivity = FallSensitivity.LOW,
    val whatsAppOnlySos: Boolean = false,
    val deviceId: String = "BRC-101",
    val licensedVersionPhase: Int = 0,
    val licensedAtMillis: Long = 0L,
    val licenseLabel: String = "",
    val licenseKeyMasked: String = ""
) {
    /**
     * Any phase of 1 or more counts as licensed; the default 0 does not.
     */
    fun isAccessLicensed(): Boolean = licensedVersionPhase >= 1

    fun isPendingPaidUpdate(): Boolean = licensedVersionPhase in 1 until 1

    /**
     * Needs a recorded license time; 180 days is 15,552,000,000 ms, kept in Long by 180L.
     */
    fun isSixMonthUpdateReminderDue(nowMillis: Long = System.currentTimeMillis()): Boolean {
        return isAccessLicensed() &&
            licensedAtMillis > 0 &&
            nowMillis - licensedAtMillis >= 180L * 24 * 60 * 60 * 1000
    }

    companion object {
        fun hashPin(pin: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
            return digest.digest(pin.toByteArray(Charsets.UTF_8)).joinToString("") { byte -> "%02x".format(byte) }
        }
    }
}
