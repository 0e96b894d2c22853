/*
 * Turns accelerometer and gyroscope samples into a fall verdict through three stages tracked in
 * private timestamps: sustained low g, a strong impact within one second of it, then near-1 g
 * stillness. onAccelerometerReading advances the stages and returns a result on every call.
 * onGyroscopeReading only records strong rotation and can abort a pending event. Both methods
 * share state, so they need one caller and timestamps from the same millisecond clock.
 */
package com.example.safetyapp.data.sensors

import com.example.safetyapp.domain.model.FallSensitivity

/**
 * Motor de detecção de queda com validação: free fall → impacto → imobilidade.
 */
class FallDetector(
    private val freeFallThresholdG: Float = 0.42f,
    private val minFreeFallDurationMillis: Long = 120L,
    private val impactThresholdG: Float = 4.2f,
    private val stillnessDurationMillis: Long = 2500L,
    private val minStillnessSamples: Int = 6,
    private val movementCancelGyroRadPerSec: Float = 2.2f,
    private val cooldownMillis: Long = 60_000L
) {
    /**
     * Holds the impact peak when detected is true, otherwise the current sample's g-force.
     */
    data class FallDetectionResult(
        val detected: Boolean,
        val peakGForce: Float
    )

    /**
     * A zero means "not set" in every timestamp field below.
     */
    private var freeFallStartTime = 0L
    private var validatedFreeFallTime = 0L
    private var lastImpactTime = 0L
    private var lastAlertTime = 0L
    private var lastPeakG = 1f
    private var stillnessStartTime = 0L
    private var stillnessSamples = 0
    private var lastSignificantGyroTime = 0L

    /**
     * Weak rotation is ignored. Strong rotation is stamped for onAccelerometerReading, and it
     * resets only once 800 ms have passed since the impact, so spin during the impact itself does
     * not cancel.
     */
    fun onGyroscopeReading(rx: Float, ry: Float, rz: Float, timestampMillis: Long) {
        val omega = kotlin.math.sqrt(rx * rx + ry * ry + rz * rz)
        if (omega < movementCancelGyroRadPerSec) return
        lastSignificantGyroTime = timestampMillis
        // Rotação significativa após o impacto cancela a detecção
        if (lastImpactTime > 0 && timestampMillis - lastImpactTime >= POST_IMPACT_SETTLE_MS) {
            reset()
        }
    }

    fun onAccelerometerReading(
        ax: Float,
        ay: Float,
        az: Float,
        timestampMillis: Long
    ): FallDetectionResult {
        val magnitude = kotlin.math.sqrt(ax * ax + ay * ay + az * az)
        // Dividing by standard gravity gives 1.0 g for a resting reading of (0, 0, 9.80665).
        val gForce = magnitude / 9.80665f

        // No stage is advanced during the cooldown, so a free fall starting then is not tracked.
        if (lastAlertTime > 0L && timestampMillis - lastAlertTime < cooldownMillis) {
            return FallDetectionResult(false, gForce)
        }

        // validatedFreeFallTime is refreshed on each qualifying sample, so the one-second impact
        // window counts from the last one. With 120 ms, samples at 0 and 130 ms validate.
        if (gForce < freeFallThresholdG) {
            if (freeFallStartTime == 0L) freeFallStartTime = timestampMillis
            else if (timestampMillis - freeFallStartTime >= minFreeFallDurationMillis) {
                validatedFreeFallTime = timestampMillis
            }
        } else {
            freeFallStartTime = 0L
        }

        if (validatedFreeFallTime > 0L) {
            val impactWindow = timestampMillis - validatedFreeFallTime
            // lastPeakG keeps the largest impact since the last reset.
            if (impactWindow in 0L..1_000L && gForce >= impactThresholdG) {
                lastImpactTime = timestampMillis
                lastPeakG = maxOf(lastPeakG, gForce)
                stillnessStartTime = 0L
                stillnessSamples = 0
                validatedFreeFallTime = 0L
            } else if (impactWindow > 1_000L) {
                validatedFreeFallTime = 0L
            }
        }

        if (lastImpactTime > 0L) {
            val sinceImpact = timestampMillis - lastImpactTime
            // With the defaults, the window is 2500 + 3300 = 5800 ms. Samples before 800 ms are
            // skipped without a reset, and samples later than the window drop the event.
            val maxStillnessWindow = stillnessDurationMillis + 3_300L
            if (sinceImpact !in POST_IMPACT_SETTLE_MS..maxStillnessWindow) {
                if (sinceImpact > maxStillnessWindow) reset()
                return FallDetectionResult(false, gForce)
            }

            // Se o giroscópio mexeu depois do impacto, abortar
            val movedAfterImpact = lastSignificantGyroTime >= lastImpactTime + POST_IMPACT_SETTLE_MS
            // A deviation over 0.45 g aborts, and one under 0.25 g counts as still. Values in
            // between only restart the stillness count.
            val accelUnstable = kotlin.math.abs(gForce - 1f) > 0.45f
            if (movedAfterImpact || accelUnstable) {
                reset()
                return FallDetectionResult(false, gForce)
            }

            val isStill = kotlin.math.abs(gForce - 1f) < 0.25f
            if (isStill) {
                if (stillnessStartTime == 0L) stillnessStartTime = timestampMillis
                stillnessSamples++
                val stillDuration = timestampMillis - stillnessStartTime
                // The earliest alert, with the defaults, is about 800 + 2500 = 3300 ms after
                // impact.
                if (stillDuration >= stillnessDurationMillis &&
                    stillnessSamples >= minStillnessSamples
                ) {
                    lastAlertTime = timestampMillis
                    val peak = lastPeakG
                    reset()
                    return FallDetectionResult(true, peak)
                }
            } else {
                stillnessStartTime = 0L
                stillnessSamples = 0
            }
        }

        return FallDetectionResult(false, gForce)
    }

    /**
     * lastAlertTime and lastSignificantGyroTime survive, keeping the cooldown running.
     */
    fun reset() {
        freeFallStartTime = 0L
        validatedFreeFallTime = 0L
        lastImpactTime = 0L
        lastPeakG = 1f
        stillnessStartTime = 0L
        stillnessSamples = 0
    }

    companion object {
        private const val POST_IMPACT_SETTLE_MS = 800L

        fun fromSensitivity(sensitivity: FallSensitivity): FallDetector = when (sensitivity) {
            FallSensitivity.LOW -> FallDetector(
                freeFallThresholdG = 0.42f,
                minFreeFallDurationMillis = 120L,
                impactThresholdG = 4.2f,
                stillnessDurationMillis = 2500L,
                minStillnessSamples = 6,
                movementCancelGyroRadPerSec = 2.2f,
                cooldownMillis = 60_000L
            )
            // MEDIUM and HIGH keep the 2.2 rad/s default gyro threshold.
            FallSensitivity.MEDIUM -> FallDetector(
                freeFallThresholdG = 0.48f,
                minFreeFallDurationMillis = 90L,
                impactThresholdG = 3.5f,
                stillnessDurationMillis = 2000L,
                minStillnessSamples = 6,
                cooldownMillis = 45_000L
            )
            FallSensitivity.HIGH -> FallDetector(
                freeFallThresholdG = 0.54f,
                minFreeFallDurationMillis = 60L,
                impactThresholdG = 2.9f,
                stillnessDurationMillis = 1500L,
                minStillnessSamples = 6,
                cooldownMillis = 35_000L
            )
        }
    }
}
