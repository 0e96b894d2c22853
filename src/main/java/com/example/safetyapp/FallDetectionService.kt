/*
 * Foreground service that watches for falls. It feeds accelerometer and gyroscope samples to a
 * FallDetector built from the family's sensitivity setting. On a detected fall it publishes the
 * alert on FallAlertBus and counts 30 seconds down there; when nobody cancels the alert in that
 * time, it clears it and raises the FALL_DETECTED SOS through the application's use case. The
 * sensor listener and the service scope both end in onDestroy.
 */
package com.example.safetyapp

import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.safetyapp.data.emergency.EmergencyDispatcher
import com.example.safetyapp.data.emergency.FallAlertBus
import com.example.safetyapp.data.emergency.PendingFallAlert
import com.example.safetyapp.data.sensors.FallDetector
import com.example.safetyapp.domain.model.EmergencyEventType
import com.example.safetyapp.domain.model.FallSensitivity
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Registered as its own listener for both sensors, so every sample reaches onSensorChanged on this
 * instance and shares one detector and one countdown.
 */
class FallDetectionService : Service(), SensorEventListener {

    companion object {
        private const val TAG = "FallDetectionService"
        private const val FOREGROUND_NOTIFICATION_ID = 4401
        /**
         * Both the value published with the alert and the loop bound: with 30 the overlay shows
         * 30, then 29 down to 0 one second apart, so the SOS follows the fall by about 30 seconds.
         */
        private const val COUNTDOWN_SECONDS = 30

        /**
         * startForegroundService requires the service to call startForeground soon after it is
         * created, which onCreate does first.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, FallDetectionService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FallDetectionService::class.java))
        }
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the scope; cancelling the scope in
     * onDestroy also stops a running countdown.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var sensorManager: SensorManager? = null
    /**
     * Checked by onFallDetected so only one countdown runs at a time.
     */
    private var countdownJob: Job? = null

    /**
     * The sensitivity that fallDetector was built from, which refreshDetector compares against the
     * saved value.
     */
    private var detectorSensitivity: FallSensitivity? = null
    private var fallDetector: FallDetector? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startForegroundWithNotification()
        refreshDetector()

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        sensorManager?.let { manager ->
            manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                // Logs only when the device has no accelerometer; the gyroscope is optional, and
                // only accelerometer samples can report a fall.
                manager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
            } ?: Log.w(TAG, "Acelerômetro indisponível: detecção de quedas inativa.")
            manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let {
                manager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
            }
        }
    }

    /**
     * Each start request rereads the saved sensitivity; after a sticky restart the intent is null,
     * which this method never reads.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        refreshDetector()
        return START_STICKY
    }

    /**
     * The listener is removed first, so no later sample can start a countdown once the scope has
     * ended.
     */
    override fun onDestroy() {
        sensorManager?.unregisterListener(this)
        sensorManager = null
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // Each reading uses values[0] to values[2], so shorter arrays are dropped.
        if (event == null || event.values.size < 3) return
        // Runs on each sample so a sensitivity saved by the family takes effect without restarting
        // the service; when nothing changed it only compares two values.
        refreshDetector()
        val detector = fallDetector ?: return
        // event.timestamp is in nanoseconds on the elapsed-realtime clock; a missing one (0) falls
        // back to that same clock, so both sensors stay on one millisecond scale.
        val timestampMillis = if (event.timestamp > 0L) event.timestamp / 1_000_000L else SystemClock.elapsedRealtime()
        // Other sensor types and a null sensor are ignored; gyroscope readings only feed the
        // detector.
        when (event.sensor?.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                val result = detector.onAccelerometerReading(event.values[0], event.values[1], event.values[2], timestampMillis)
                if (result.detected) onFallDetected(result.peakGForce)
            }
            Sensor.TYPE_GYROSCOPE ->
                detector.onGyroscopeReading(event.values[0], event.values[1], event.values[2], timestampMillis)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    /** Recria o detector quando a sensibilidade salva pela família muda. */
    private fun refreshDetector() {
        // With another Application class no detector is built, and onSensorChanged drops every
        // sample.
        val app = application as? SafetyApplication ?: return
        val sensitivity = app.preferences.state.value.fallSensitivity
        // A fresh FallDetector replaces the old one, so readings the old instance received do not
        // carry over.
        if (fallDetector == null || sensitivity != detectorSensitivity) {
            fallDetector = FallDetector.fromSensitivity(sensitivity)
            detectorSensitivity = sensitivity
        }
    }

    /** Publica o alerta e conta 30 s; sem cancelamento, envia o SOS de queda. */
    private fun onFallDetected(peakGForce: Float) {
        // A fall detected during a running countdown is dropped; the countdown is not restarted
        // and keeps its first peak value.
        if (countdownJob?.isActive == true) return
        // Wall-clock time for the alert, unlike the elapsed-realtime milliseconds given to the
        // detector.
        val detectedAt = System.currentTimeMillis()
        Log.d(TAG, "Queda detectada com pico de ${peakGForce}G")
        countdownJob = serviceScope.launch {
            FallAlertBus.triggerAlert(
                detectedAtMs = detectedAt,
                peakGForce = peakGForce,
                secondsRemaining = COUNTDOWN_SECONDS
            )
            // remaining takes 30 values, 29 to 0; each step waits a second, checks that the alert
            // is still pending, then publishes the new count.
            for (remaining in COUNTDOWN_SECONDS - 1 downTo 0) {
                delay(1_000L)
                // A null alert means the person answered "Estou bem" (or sent the SOS already).
                if (FallAlertBus.pendingFallAlert.value == null) return@launch
                FallAlertBus.updateCountdown(
                    PendingFallAlert(
                        peakGForce = peakGForce,
                        detectedAtMs = detectedAt,
                        secondsRemaining = remaining
                    )
                )
            }
            // The alert is cleared before the SOS is raised, so the overlay closes even if the
            // application cast fails or the use case throws.
            if (FallAlertBus.pendingFallAlert.value != null) {
                FallAlertBus.cancelAlert()
                val app = application as? SafetyApplication ?: return@launch
                // A failing SOS is only logged, not retried, and does not escape the coroutine.
                runCatching {
                    app.triggerEmergencySOSUseCase(
                        type = EmergencyEventType.FALL_DETECTED,
                        reason = String.format(
                            Locale("pt", "BR"),
                            "Queda detectada (impacto de %.1fG) sem resposta em %ds",
                            peakGForce,
                            COUNTDOWN_SECONDS
                        )
                    )
                }.onFailure { Log.e(TAG, "Falha ao enviar o SOS de queda: ${it.message}") }
            }
        }
    }

    private fun startForegroundWithNotification() {
        val notification = NotificationCompat.Builder(this, EmergencyDispatcher.MONITORING_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Detecção de quedas ativa")
            .setContentText("Monitorando quedas para avisar a família em caso de emergência.")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
        // If startForeground throws, the service keeps running without foreground status.
        try {
            startForeground(FOREGROUND_NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            Log.w(TAG, "Não foi possível iniciar o serviço em primeiro plano: ${e.message}")
        }
    }
}
