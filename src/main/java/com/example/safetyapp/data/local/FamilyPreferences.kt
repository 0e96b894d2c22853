/*
 * Keeps the app's security and safety settings in a private SharedPreferences file and mirrors
 * them in a StateFlow for observers. The flow starts from load(), which rebuilds a whole
 * FamilySecurityPrefs snapshot from the stored keys and fills in defaults for any missing ones.
 * Each setter writes its keys, then calls load() again and publishes the fresh snapshot. As a
 * result, the flow matches the file after every change made through this class. PIN hashing,
 * device ids and license masking are handed to FamilySecurityPrefs and AccessLicenseManager.
 */
package com.example.safetyapp.data.local

import android.content.Context
import android.content.SharedPreferences
import com.example.safetyapp.data.licensing.AccessLicenseManager
import com.example.safetyapp.domain.model.FallSensitivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Configurações de segurança do app, salvas localmente no aparelho.
 */
class FamilyPreferences(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * This must come after prefs, because property initializers run top to bottom and load() reads
     * prefs.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<FamilySecurityPrefs> = _state.asStateFlow()

    /**
     * Reuses the stored id, or generates one and persists it so later loads keep the same value. A
     * blank stored value counts as missing.
     */
    private fun getOrCreateDeviceId(): String {
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        if (!existing.isNullOrBlank()) return existing
        val newId = AccessLicenseManager.generateUniqueDeviceId()
        prefs.edit().putString(KEY_DEVICE_ID, newId).apply()
        return newId
    }

    /**
     * Reads every key on each call. On a fresh install, the result is the name Usuário, biometrics
     * and fall detection on, LOW sensitivity and license phase 0.
     */
    private fun load(): FamilySecurityPrefs {
        val existingHash = prefs.getString(KEY_ADMIN_PIN_HASH, null)
        val sensitivityName = prefs.getString(KEY_FALL_SENSITIVITY, FallSensitivity.LOW.name)
        // A stored name that is not in the enum makes valueOf throw. runCatching turns that into
        // LOW.
        val sensitivity = runCatching { FallSensitivity.valueOf(sensitivityName ?: FallSensitivity.LOW.name) }
            .getOrDefault(FallSensitivity.LOW)
        // Until a PIN hash is stored, the hash of "1234" is used and isDefaultPin is true.
        // After updateAdminPin, the stored hash is used and the flag is false.
        return FamilySecurityPrefs(
            patientName = prefs.getString(KEY_PATIENT_NAME, "Usuário") ?: "Usuário",
            adminPinHash = existingHash ?: FamilySecurityPrefs.hashPin("1234"),
            isDefaultPin = existingHash == null,
            biometricEnabled = prefs.getBoolean(KEY_BIOMETRIC_ENABLED, true),
            screenPinningEnabled = prefs.getBoolean(KEY_SCREEN_PINNING, false),
            onboardingCompleted = prefs.getBoolean(KEY_ONBOARDING_DONE, false),
            fallDetectionEnabled = prefs.getBoolean(KEY_FALL_DETECTION, true),
            fallSensitivity = sensitivity,
            whatsAppOnlySos = prefs.getBoolean(KEY_WHATSAPP_ONLY_SOS, false),
            deviceId = getOrCreateDeviceId(),
            licensedVersionPhase = prefs.getInt(KEY_LICENSED_PHASE, 0),
            licensedAtMillis = prefs.getLong(KEY_LICENSED_AT, 0L),
            licenseLabel = prefs.getString(KEY_LICENSE_LABEL, "") ?: "",
            licenseKeyMasked = prefs.getString(KEY_LICENSE_MASKED, "") ?: ""
        )
    }

    /**
     * Each setter writes with apply() and then reloads. apply() updates the in-memory values at
     * once, so the load() that follows already sees the change.
     */
    fun setOnboardingCompleted(completed: Boolean) {
        prefs.edit().putBoolean(KEY_ONBOARDING_DONE, completed).apply()
        _state.value = load()
    }

    fun setPatientName(name: String) {
        // Blank input is saved as Usuário. Other input is trimmed, so "  x  " becomes "x".
        prefs.edit().putString(KEY_PATIENT_NAME, name.trim().ifEmpty { "Usuário" }).apply()
        _state.value = load()
    }

    fun updateAdminPin(newPin: String) {
        val hashed = FamilySecurityPrefs.hashPin(newPin)
        prefs.edit().putString(KEY_ADMIN_PIN_HASH, hashed).apply()
        _state.value = load()
    }

    /**
     * Compares against the cached snapshot rather than rereading storage, so it matches whatever
     * hash the last load() published.
     */
    fun verifyPin(candidatePin: String): Boolean {
        val hashed = FamilySecurityPrefs.hashPin(candidatePin)
        return hashed == _state.value.adminPinHash
    }

    fun setBiometricEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply()
        _state.value = load()
    }

    fun setScreenPinningEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SCREEN_PINNING, enabled).apply()
        _state.value = load()
    }

    fun setFallDetectionEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_FALL_DETECTION, enabled).apply()
        _state.value = load()
    }

    fun setFallSensitivity(sensitivity: FallSensitivity) {
        prefs.edit().putString(KEY_FALL_SENSITIVITY, sensitivity.name).apply()
        _state.value = load()
    }

    fun setWhatsAppOnlySos(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_WHATSAPP_ONLY_SOS, enabled).apply()
        _state.value = load()
    }

    /**
     * All four license keys go through one editor. Only maskKey's result is kept, never the raw
     * code, and the recorded time is the moment of saving.
     */
    fun saveAccessLicense(phase: Int, label: String, code: String) {
        prefs.edit()
            .putInt(KEY_LICENSED_PHASE, phase)
            .putLong(KEY_LICENSED_AT, System.currentTimeMillis())
            .putString(KEY_LICENSE_LABEL, label)
            .putString(KEY_LICENSE_MASKED, AccessLicenseManager.maskKey(code))
            .apply()
        _state.value = load()
    }

    /**
     * After this runs, load() sees the same values as a device that was never licensed: phase 0,
     * time 0, and an empty label and mask. The device id is left untouched.
     */
    fun clearAccessLicense() {
        prefs.edit()
            .putInt(KEY_LICENSED_PHASE, 0)
            .remove(KEY_LICENSED_AT)
            .remove(KEY_LICENSE_LABEL)
            .remove(KEY_LICENSE_MASKED)
            .apply()
        _state.value = load()
    }

    /**
     * These strings are the on-disk keys. Renaming one makes stored values fall back to their
     * defaults.
     */
    companion object {
        private const val PREFS_NAME = "safety_family_security_prefs"
        private const val KEY_PATIENT_NAME = "patient_name"
        private const val KEY_ADMIN_PIN_HASH = "admin_pin_hash"
        private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
        private const val KEY_SCREEN_PINNING = "screen_pinning"
        private const val KEY_ONBOARDING_DONE = "onboarding_done"
        private const val KEY_FALL_DETECTION = "fall_detection"
        private const val KEY_FALL_SENSITIVITY = "fall_sensitivity"
        private const val KEY_WHATSAPP_ONLY_SOS = "whatsapp_only_sos"
        private const val KEY_DEVICE_ID = "unique_device_id"
        private const val KEY_LICENSED_PHASE = "licensed_version_phase"
        private const val KEY_LICENSED_AT = "licensed_at_millis"
        private const val KEY_LICENSE_LABEL = "license_label"
        private const val KEY_LICENSE_MASKED = "license_masked"
    }
}
