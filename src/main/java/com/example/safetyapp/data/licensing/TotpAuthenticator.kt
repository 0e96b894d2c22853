/*
 * Produces and checks six-digit time-based codes from a Base32 secret. The time in milliseconds
 * becomes a 30-second step counter, and the secret is decoded to bytes. generateHotp turns the key
 * and counter into a code through HMAC-SHA1 and dynamic truncation. verifyCode accepts a code that
 * matches any step within windowSteps before or after the current one.
 */
package com.example.safetyapp.data.licensing

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.pow

object TotpAuthenticator {

    const val OWNER_BASE32_SECRET = "BASE32_SECRET_PLACEHOLDER"

    private const val TIME_STEP_SECONDS = 30L
    private const val DIGITS = 6

    fun generateCode(
        base32Secret: String = OWNER_BASE32_SECRET,
        timeMillis: Long = System.currentTimeMillis()
    ): String {
        // Converts milliseconds to whole steps, so 95000 ms is 95 s, which is step 3.
        val timeCounter = (timeMillis / 1000) / TIME_STEP_SECONDS
        val key = decodeBase32(base32Secret)
        return generateHotp(key, timeCounter)
    }

    fun verifyCode(
        enteredCode: String,
        base32Secret: String = OWNER_BASE32_SECRET,
        timeMillis: Long = System.currentTimeMillis(),
        windowSteps: Int = 1
    ): Boolean {
        val clean = enteredCode.filter { it.isDigit() }
        if (clean.length != DIGITS) return false

        val key = decodeBase32(base32Secret)
        // SecretKeySpec throws on an empty key, so a secret with no decodable characters is
        // rejected here first.
        if (key.isEmpty()) return false

        val baseTimeCounter = (timeMillis / 1000) / TIME_STEP_SECONDS
        val start = -windowSteps
        val end = windowSteps

        // With windowSteps 1 this tries steps -1, 0 and +1, which tolerates about 30 s of clock
        // drift either way. A negative window gives an empty range, so nothing matches.
        for (step in start..end) {
            val candidate = generateHotp(key, baseTimeCounter + step)
            if (candidate == clean) {
                return true
            }
        }
        return false
    }

    private fun generateHotp(key: ByteArray, counter: Long): String {
        // Encodes the counter as 8 big-endian bytes, the ByteBuffer default.
        val counterBytes = ByteBuffer.allocate(8)
            .putLong(counter)
            .array()
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key, "HmacSHA1"))
        val hash = mac.doFinal(counterBytes)
        // The low 4 bits of the last byte pick an offset from 0 to 15, so offset + 3 stays inside
        // the 20-byte SHA-1 output. Masking the top bit with 0x7f keeps the 31-bit value
        // non-negative.
        val offset = hash[hash.size - 1].toInt() and 0x0f
        val binary =
            ((hash[offset].toInt() and 0x7f) shl 24) or
            ((hash[offset + 1].toInt() and 0xff) shl 16) or
            ((hash[offset + 2].toInt() and 0xff) shl 8) or
            (hash[offset + 3].toInt() and 0xff)
        // Keeps the last six decimal digits and left-pads them, so 42 becomes 000042.
        val otp = binary % 10.0.pow(DIGITS.toDouble()).toInt()
        return otp.toString().padStart(DIGITS, '0')
    }

    private fun decodeBase32(input: String): ByteArray {
        // Lowercase input is accepted, and padding and spaces are removed.
        val cleaned = input.uppercase().replace("=", "").replace(" ", "")
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val output = ArrayList<Byte>(cleaned.length * 5 / 8)
        var buffer = 0
        var bitsLeft = 0

        for (c in cleaned) {
            val value = alphabet.indexOf(c)
            // Characters outside the alphabet are skipped silently rather than causing a failure.
            if (value < 0) continue
            buffer = (buffer shl 5) or value
            bitsLeft += 5
            // Each character adds 5 bits, and once 8 are buffered the top byte is emitted. For
            // example, two characters give 10 bits: one byte, with 2 bits left over. Fewer than 8
            // leftover bits at the end are dropped. Old high bits of buffer overflow harmlessly,
            // because only the low bits are read.
            if (bitsLeft >= 8) {
                bitsLeft -= 8
                output.add(((buffer shr bitsLeft) and 0xff).toByte())
            }
        }
        return output.toByteArray()
    }
}
