/*
 * Issues random device identifiers, derives a six-digit password from an identifier, a version
 * phase and a fixed secret, and checks entered activation codes. verifyActivationCode keeps only
 * the digits of the entry and rejects anything but six of them. It then compares the code with
 * calculateDevicePassword for the same id and phase. Failing that, it falls back to
 * TotpAuthenticator.verifyCode at the given time. maskKey hides a code for display.
 */
package com.example.safetyapp.data.licensing

import kotlin.math.abs
import kotlin.random.Random

object AccessLicenseManager {

    private const val MASTER_SECRET = "MASTER_SECRET_PLACEHOLDER"

    private const val ID_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /**
     * Gera o Identificador Único do Dispositivo (3 caracteres - 3 números).
     */
    fun generateUniqueDeviceId(): String {
        val letters = (0 until 3).map { ID_CHARS[Random.nextInt(ID_CHARS.length)] }
            .joinToString("")
        val numbers = (0 until 3).map { Random.nextInt(10) }
            .joinToString("")
        return "$letters-$numbers"
    }

    /**
     * Calcula a senha de seis números para uma versão exata.
     */
    fun calculateDevicePassword(deviceId: String, versionPhase: Int = 1): String {
        // Trimming and uppercasing make " abc-123 " and "ABC-123" give the same password. A blank
        // id returns a fixed password instead of a hash.
        val rawId = deviceId.trim().uppercase()
        if (rawId.isEmpty()) return "839201"
        val combinedString = "${rawId}_V${versionPhase}_${MASTER_SECRET}"
        var hash = 0
        for (c in combinedString) {
            // Computes hash * 31 plus the character code in 32-bit Int arithmetic, which wraps
            // silently on overflow.
            hash = ((hash shl 5) - hash) + c.code
        }
        // Widening to Long before abs keeps Int.MIN_VALUE from staying negative. The modulo and
        // the offset then give a value from 100000 to 999999, so it is always six digits: 1234567
        // gives 334567 + 100000 = 434567.
        val absoluteHash = abs(hash.toLong())
        val sixDigitNumber = (absoluteHash % 900_000) + 100_000
        return sixDigitNumber.toString()
    }

    /**
     * Verifica o código de ACTIVAÇÃO.
     */
    fun verifyActivationCode(enteredCode: String, deviceId: String, requiredPhase: Int = 1, nowMillis: Long = System.currentTimeMillis()): ActivationValidationResult {
        // Dropping non-digits lets "123 456" or "123-456" count as "123456".
        val cleaned = enteredCode.filter { it.isDigit() }
        if (cleaned.length != 6) {
            return ActivationValidationResult(valid = false)
        }

        // 1. Verifica pela senha fixa do cliente (Prioritário)
        val expectedPassword = calculateDevicePassword(deviceId, requiredPhase)
        if (cleaned == expectedPassword) {
            val label = if (requiredPhase <= 1) "Licença Única (Versão $requiredPhase)" else "Atualização Versão $requiredPhase Liberada"
            return ActivationValidationResult(
                valid = true,
                phase = requiredPhase,
                label = label,
                activatedViaOwnerTotp = false
            )
        }

        // 2. Backup: código TOTP do administrador (Google Authenticator)
        if (TotpAuthenticator.verifyCode(cleaned, timeMillis = nowMillis)) {
            return ActivationValidationResult(
                valid = true,
                phase = requiredPhase,
                label = "Ativação Oficial (Google Authenticator)",
                activatedViaOwnerTotp = true
            )
        }

        return ActivationValidationResult(valid = false)
    }

    /**
     * Mascara a senha.
     */
    fun maskKey(code: String): String {
        // A six-digit code keeps its first and last two digits, so 123456 becomes 12••56. Any
        // other length shows six dots, which hides the real length.
        val cleaned = code.filter { it.isDigit() }
        return if (cleaned.length == 6) {
            "${cleaned.take(2)}••${cleaned.takeLast(2)}"
        } else {
            "••••••"
        }
    }
}
