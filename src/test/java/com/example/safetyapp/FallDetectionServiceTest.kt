/*
 * Fall detection as Android runs it: FallDetectionService started, accelerometer samples of a fall
 * (free fall, impact, stillness) delivered to its sensor listener. The alert appears on FallAlertBus
 * with the 30 s countdown; unanswered it ends in a stored FALL_DETECTED SOS, answered it stores nothing.
 */
package com.example.safetyapp

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.safetyapp.data.emergency.FallAlertBus
import com.example.safetyapp.data.emergency.PendingFallAlert
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(AndroidJUnit4::class)
class FallDetectionServiceTest {
    private val app = ApplicationProvider.getApplicationContext<SafetyApplication>()
    private val sensorManager = app.getSystemService(SensorManager::class.java)!!
    private lateinit var service: ServiceController<FallDetectionService>

    @Before
    fun startService() {
        runBlocking(Dispatchers.IO) { app.database.clearAllTables() }
        FallAlertBus.cancelAlert()
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        service = Robolectric.buildService(FallDetectionService::class.java).create().startCommand(0, 0)
    }

    @After
    fun stopService() {
        service.destroy()
        FallAlertBus.cancelAlert()
    }

    private fun fallDetectedEvents() =
        runBlocking(Dispatchers.IO) { app.database.safetyDao().getEmergencyEventsOnce() }.filter { it.type == "FALL_DETECTED" }

    /** Free fall 0.1 g for 200 ms, a 5 g impact, then 1 g stillness from 850 ms to 3.45 s after it. */
    private fun fallAndAwaitAlert(): PendingFallAlert {
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
        fun sample(ms: Long, z: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, z))
                .setTimestamp(ms * 1_000_000L).build()
        )
        (1_000L..1_200L step 50).forEach { sample(it, 1f) }
        sample(1_250L, 49f)
        assertNull(FallAlertBus.pendingFallAlert.value)
        (2_100L..4_700L step 100).forEach { sample(it, 9.81f) }
        val end = System.currentTimeMillis() + 5_000
        while (FallAlertBus.pendingFallAlert.value == null && System.currentTimeMillis() < end) Thread.sleep(20)
        return checkNotNull(FallAlertBus.pendingFallAlert.value) { "no fall alert on the bus" }
    }

    @Test
    fun unansweredFallCountsDownAndStoresFallSos() {
        val alert = fallAndAwaitAlert()
        assertTrue(alert.secondsRemaining in 28..30)
        assertEquals(5f, alert.peakGForce, 0.1f)
        // The real 30 s countdown runs on Dispatchers.Default.
        val end = System.currentTimeMillis() + 40_000
        while (fallDetectedEvents().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(250)
        assertEquals(1, fallDetectedEvents().size)
        assertNull(FallAlertBus.pendingFallAlert.value)
    }

    @Test
    fun answeredFallStoresNothing() {
        fallAndAwaitAlert()
        FallAlertBus.cancelAlert() // "Estou bem"
        Thread.sleep(2_500) // two countdown ticks: a running countdown would publish the alert again
        assertNull(FallAlertBus.pendingFallAlert.value)
        assertTrue(fallDetectedEvents().isEmpty())
    }
}
