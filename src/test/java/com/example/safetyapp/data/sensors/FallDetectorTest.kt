/*
 * FallDetector's rules: free fall -> impact within 1 s -> stillness gives a fall with its peak g;
 * any missing stage, movement after the 800 ms settle, or a second fall inside the cooldown gives
 * none (reset keeps the cooldown). HIGH sensitivity catches an impact LOW ignores. Plain JUnit.
 */
package com.example.safetyapp.data.sensors

import com.example.safetyapp.domain.model.FallSensitivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class FallDetectorTest {

    private fun FallDetector.acc(g: Float, t: Long) = onAccelerometerReading(0f, 0f, g * 9.80665f, t)

    /** Free fall (0.1 g every 50 ms), one impact, optional gyro spin, then 250 ms samples; the first fall or null. */
    private fun FallDetector.fall(
        start: Long,
        freeFallMs: Long = 150,
        impactG: Float = 5f,
        impactAfterMs: Long = 100,
        afterImpactG: Float = 1f,
        spinAtMs: Long? = null
    ): FallDetector.FallDetectionResult? {
        for (t in start..start + freeFallMs step 50) acc(0.1f, t)
        val impact = start + freeFallMs + impactAfterMs
        acc(impactG, impact)
        spinAtMs?.let { onGyroscopeReading(3f, 0f, 0f, impact + it) }
        return (800L..5_000L step 250).map { acc(afterImpactG, impact + it) }.firstOrNull { it.detected }
    }

    @Test
    fun threeStagesDetectFallWithPeak_eachMissingStageGivesNone() {
        val fall = FallDetector().fall(1_000)
        assertNotNull(fall)
        assertEquals(5f, fall!!.peakGForce, 0.01f)

        assertNull("free fall too short", FallDetector().fall(1_000, freeFallMs = 100))
        assertNull("impact too weak", FallDetector().fall(1_000, impactG = 3.5f))
        assertNull("impact too late", FallDetector().fall(1_000, impactAfterMs = 1_100))
        assertNull("moving after impact", FallDetector().fall(1_000, afterImpactG = 1.6f))
    }

    @Test
    fun strongRotationCancelsOnlyAfterTheSettle() {
        assertNull(FallDetector().fall(1_000, spinAtMs = 1_000))
        assertNotNull(FallDetector().fall(1_000, spinAtMs = 300))
    }

    @Test
    fun cooldownBlocksSecondFall_evenAfterReset() {
        val detector = FallDetector(cooldownMillis = 60_000)
        assertNotNull(detector.fall(1_000))
        assertNull(detector.fall(20_000))
        detector.reset()
        assertNull(detector.fall(40_000))
        assertNotNull(detector.fall(70_000))
    }

    @Test
    fun highSensitivityDetectsWeakerImpactThanLow() {
        assertNotNull(FallDetector.fromSensitivity(FallSensitivity.HIGH).fall(1_000, impactG = 3.5f))
        assertNull(FallDetector.fromSensitivity(FallSensitivity.LOW).fall(1_000, impactG = 3.5f))
    }
}
