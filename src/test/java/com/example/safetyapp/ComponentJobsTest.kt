/*
 * The jobs that Android starts without the UI, driven the way Android calls them on the app's own
 * graph and its Room database: volume-button SOS (accessibility service), voice SOS keywords (view
 * model), medication reminder / "Já Tomei" / missed-dose alarms, geofence transition broadcasts,
 * the periodic location worker, and the restore after boot.
 */
package com.example.safetyapp

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.view.KeyEvent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.example.safetyapp.data.local.EmergencyEventEntity
import com.example.safetyapp.data.local.GeofenceConfigEntity
import com.example.safetyapp.data.local.MedicationEntity
import com.example.safetyapp.domain.model.MedicationItem
import com.example.safetyapp.presentation.viewmodel.SafetyViewModel
import com.example.safetyapp.presentation.viewmodel.SafetyViewModelFactory
import com.google.android.gms.location.Geofence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

/**
 * Each test drives one component the way Android would and then reads back what it stored, through
 * the same application object, Room database and system-service shadows that the components use.
 */
@RunWith(AndroidJUnit4::class)
class ComponentJobsTest {
    private val app = ApplicationProvider.getApplicationContext<SafetyApplication>()
    /**
     * This is a getter, so the DAO is fetched from app.database at each use rather than held in a
     * field.
     */
    private val dao get() = app.database.safetyDao()

    /**
     * Every test starts from empty tables, so the singleOrNull and count checks below see only the
     * rows that the test itself caused; runBlocking on Dispatchers.IO keeps the Room call off the
     * test thread's main looper.
     */
    @Before
    fun clearDatabase() = runBlocking(Dispatchers.IO) { app.database.clearAllTables() }

    /**
     * Reads every stored event once and filters by type in memory; the type string must match
     * exactly what the component writes.
     */
    private fun events(type: String): List<EmergencyEventEntity> =
        runBlocking(Dispatchers.IO) { dao.getEmergencyEventsOnce() }.filter { it.type == type }

    /** Polls (running the main looper) until [read] gives a value, for up to 10 s. */
    private fun <T> await(read: () -> T?): T? {
        // The deadline is fixed once, so the total wait is about 10 s however long each read
        // takes.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs the work posted to the main looper, such as broadcast delivery and main-thread
            // callbacks, before each read, or the result would never appear.
            shadowOf(Looper.getMainLooper()).idle()
            // A read that returns null means "not yet": for example, singleOrNull over two rows
            // also keeps polling until the deadline.
            read()?.let { return it }
            // Returns null on timeout, so callers fail at their assertNotNull or their !! rather
            // than hanging.
            if (System.currentTimeMillis() > end) return null
            // The pause gives background coroutines time to finish their database writes between
            // polls.
            Thread.sleep(50)
        }
    }

    /**
     * Lists the alarms that the shadow AlarmManager holds whose PendingIntent wraps an intent with
     * this action; the !! assumes that every scheduled alarm carries an operation.
     */
    private fun alarms(action: String): List<ScheduledAlarm> =
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { shadowOf(it.operation!!).savedIntent.action == action }

    @Test
    fun threeVolumeDownPressesWithinTwoSecondsRaiseVolumeSos() {
        // create() alone gives a service in the created state, without binding it, which is enough
        // to receive key events.
        val service = Robolectric.buildService(EmergencyAccessibilityService::class.java).create().get()
        // onKeyEvent is protected: the system calls it, so the test reaches it the same way, by reflection.
        val onKeyEvent = AccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
            .apply { isAccessible = true }
        // Builds a volume-down key-down event; repeat 0 marks a fresh press and a higher value
        // marks an auto-repeat. The result is whether the service consumed the key.
        fun press(repeat: Int = 0) =
            onKeyEvent.invoke(service, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, repeat)) as Boolean
        // The first press is counted but not consumed.
        assertFalse(press())
        // Holding the key down sends auto-repeats: they belong to the one press, not to new ones.
        assertFalse(press(repeat = 1))
        // The line below is the second fresh press, still not consumed.
        assertFalse(press(repeat = 2))
        assertFalse(press())
        Thread.sleep(2_100) // the window rule: a third press after more than 2 s starts over
        // More than 2 s have passed since the earlier presses, so this one counts as the first
        // again and nothing is stored.
        assertFalse(press())
        assertTrue(events("SOS_VOLUME_BUTTON").isEmpty())
        assertFalse(press())
        // Only the third fresh press inside the window returns true.
        assertTrue("third press within 2 s is consumed", press())
        // The event is written in the background, so it is polled for.
        assertNotNull(await { events("SOS_VOLUME_BUTTON").singleOrNull() })
    }

    @Test
    fun voiceKeywordsRaiseVoiceSosAndOtherSpeechOnlyHints() {
        // The licence is saved before the view model is created on the next lines.
        app.preferences.saveAccessLicense(phase = 1, label = "Licença de teste", code = "000000")
        // A store of its own lets store.clear() at the end clear the view model.
        val store = ViewModelStore()
        val viewModel = ViewModelProvider(store, SafetyViewModelFactory(app))[SafetyViewModel::class.java]

        // A phrase without a keyword gives only the spoken hint.
        viewModel.handleVoiceCommand("Que horas são?")
        assertTrue(viewModel.uiState.value.statusMessage!!.contains("Diga \"Socorro\" ou \"Ajuda\""))
        viewModel.handleVoiceCommand("Onde está a caixa?") // "caixa" holds the keyword "cai" but is not it
        assertTrue(viewModel.uiState.value.statusMessage!!.startsWith("Comando reconhecido: \"Onde está a caixa?\""))
        viewModel.handleVoiceCommand("Socorro!")
        viewModel.handleVoiceCommand("Preciso de AJUDA")
        // takeIf yields null until exactly two SOS_VOICE rows exist, so polling continues; "AJUDA"
        // in capitals shows that matching ignores case.
        val voiceEvents = await { events("SOS_VOICE").takeIf { it.size == 2 } }!!
        assertTrue(voiceEvents.any { it.details.contains("Socorro!") })
        assertTrue(voiceEvents.any { it.details.contains("Preciso de AJUDA") })
        // Exactly two events in total: the two phrases without a keyword stored no event of any
        // type.
        assertEquals(2, runBlocking(Dispatchers.IO) { dao.getEmergencyEventsOnce() }.size)
        store.clear()
    }

    @Test
    fun medicationReminderAlarmNotifiesThenMissedCheckAndJaTomeiAreRecorded() {
        // The permission is granted so that the reminder notification is posted and can be read
        // back from the shadow NotificationManager.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The reminder alarm looked up below exists right after this save, which ties the save to
        // the scheduling.
        runBlocking { app.repository.saveMedication(MedicationItem(name = "Losartana", dosage = "50 mg", hour = 8, minute = 0)) }
        val medId = runBlocking(Dispatchers.IO) { dao.getActiveMedicationsOnce() }.single().id

        // The daily alarm goes off: the reminder notification and the check 15 min later.
        alarms(MedicationAlarmReceiver.ACTION_MEDICATION_REMINDER).single().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val notificationManager = app.getSystemService(NotificationManager::class.java)
        // The notification id is 7000 plus the medication id, e.g. medication 1 gives 7001.
        val reminder = shadowOf(notificationManager).getNotification(7000 + medId.toInt())
        assertEquals("safety_channel_medication", reminder.channelId)
        assertEquals("Já Tomei", reminder.actions.single().title)
        val check = alarms(MedicationAlarmReceiver.ACTION_CHECK_MISSED).single()
        // The check lies 15 min after the alarm was handled; the time that has passed since then
        // lowers the gap, hence the 14–15 min range.
        assertTrue(check.triggerAtTime - System.currentTimeMillis() in 14 * 60_000L..15 * 60_000L)

        fun logs(status: String) = runBlocking(Dispatchers.IO) { dao.getMedicationLogsOnce() }.filter { it.status == status }
        // Firing the check while no dose is confirmed stores both a MEDICATION_MISSED event and a
        // MISSED log.
        check.operation!!.send()
        assertNotNull(await { events("MEDICATION_MISSED").singleOrNull() })
        assertEquals(1, logs("MISSED").size)

        reminder.actions.single().actionIntent.send() // "Já Tomei" on the notification
        // The action's broadcast is handled in the background, so the CONFIRMED log is polled for.
        assertNotNull(await { logs("CONFIRMED").singleOrNull() })
        // The confirmation also removes the reminder notification.
        assertNull(shadowOf(notificationManager).getNotification(7000 + medId.toInt()))
        val med = runBlocking(Dispatchers.IO) { dao.getMedicationById(medId) }!!
        // After MISSED and then CONFIRMED, lastStatus holds the later one.
        assertEquals("CONFIRMED", med.lastStatus)
    }

    @Test
    fun geofenceExitFromPlayServicesStoresExitEvent() {
        // The intent as Play services fills it in: the transition and the parcelled triggering fences.
        val fence = Geofence.Builder().setRequestId("HOME_SAFE_ZONE").setCircularRegion(-23.55, -46.63, 200f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build()
        // The fence is written into a parcel and marshalled to bytes, the form the extra carries
        // below; the parcel is recycled only after marshall() has copied its contents.
        val parcel = Parcel.obtain().apply { (fence as Parcelable).writeToParcel(this, 0) }
        val fenceBytes = parcel.marshall().also { parcel.recycle() }
        // An explicit intent, so only GeofenceBroadcastReceiver gets it.
        app.sendBroadcast(
            Intent(app, GeofenceBroadcastReceiver::class.java)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(fenceBytes))
        )
        val exit = await { events("GEOFENCE_EXIT").singleOrNull() }!!
        assertTrue(exit.details.contains("HOME_SAFE_ZONE"))
        // A new exit event is stored unresolved.
        assertFalse(exit.resolved)
    }

    @Test
    fun periodicLocationWorkIsEnqueuedAndWorkerStoresTheGpsFix() {
        // Nothing in this test enqueues the work, so it was already enqueued when the application
        // was created.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SafetyApplication.GEOFENCE_WORK_NAME).get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)

        // The location permission and a fresh GPS fix are in place before the worker reads the
        // last known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = -23.55; longitude = -46.63; accuracy = 8f; time = System.currentTimeMillis()
            }
        )
        // doWork runs the worker directly, outside WorkManager's scheduling.
        val result = runBlocking { TestListenableWorkerBuilder<GeofenceWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        // Exactly one location row, the fix given above.
        val point = runBlocking(Dispatchers.IO) { dao.getRecentLocationsOnce() }.single()
        assertEquals(-23.55, point.latitude, 1e-9)
        assertTrue(point.insideSafeZone)
    }

    @Test
    fun bootCompletedReschedulesMedicationsAndRestartsFallService() {
        // The block's result is the id returned by insertMedication, its last expression.
        val medId = runBlocking(Dispatchers.IO) {
            dao.upsertGeofence(GeofenceConfigEntity(label = "Casa", latitude = -23.55, longitude = -46.63, radiusMeters = 200f, isActive = true))
            dao.insertMedication(MedicationEntity(name = "Metformina", dosage = "500 mg", hour = 20, minute = 0))
        }
        // Fall detection is enabled, so the boot handling has the service to restart.
        app.preferences.setFallDetectionEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        // An implicit BOOT_COMPLETED broadcast, delivered to whatever receiver the manifest
        // registers for it.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The geofence registration fails here (no Play services); the steps after it still run.
        val started = await { shadowOf(app).peekNextStartedService() }!!
        assertEquals(FallDetectionService::class.java.name, started.component!!.className)
        val reminder = alarms(MedicationAlarmReceiver.ACTION_MEDICATION_REMINDER).single()
        // The rescheduled alarm carries the id of the row inserted above, so the reschedule reads
        // the medications back from the database.
        assertEquals(medId, shadowOf(reminder.operation!!).savedIntent.getLongExtra(MedicationAlarmReceiver.EXTRA_MED_ID, -1))
    }
}
