/*
 * Jobs 4, 5, 9, 10, 13 and 14 as SafetyApplication's own graph runs them (use cases, repository,
 * real Room database under Robolectric): manual and WhatsApp SOS, the safe zone, medications, the
 * emergency history and the medical report with its share intent. The Android side (SMS, calls,
 * notifications, alarms) is read back from Robolectric's shadows.
 */
package com.example.safetyapp.data.repository

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.SEND_SMS
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Binder
import android.telephony.SmsManager
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.internal.telephony.ISms
import com.example.safetyapp.MainActivity
import com.example.safetyapp.SafetyApplication
import com.example.safetyapp.data.emergency.EmergencyDispatcher
import com.example.safetyapp.domain.model.EmergencyContact
import com.example.safetyapp.domain.model.EmergencyEventType
import com.example.safetyapp.domain.model.GeofenceConfig
import com.example.safetyapp.domain.model.MedicationStatus
import com.example.safetyapp.domain.model.SosDispatchResult
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

/**
 * The app Robolectric built from the manifest, with its tables emptied (the database outlives a
 * test). Two host gaps are filled: Robolectric has no telephony SMS service, so SmsManager.divideMessage
 * throws "Sms is not supported" (a stand-in names subscription 1 as preferred), and FileProvider keeps
 * the previous test's files folder in its static cache (each test gets a new one).
 */
internal fun freshApp(): SafetyApplication =
    ApplicationProvider.getApplicationContext<SafetyApplication>().also { app ->
        runBlocking(Dispatchers.IO) { app.database.clearAllTables() }
        // Registers an "isms" binder service built by a delegating proxy of ISms. Its
        // getPreferredSmsSubscription returns 1 and asBinder returns a new Binder, so the app's
        // SmsManager calls find a service in the host process. This happens on every freshApp
        // call.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, ReflectionHelpers.createDelegatingProxy(
            ISms::class.java, object { fun getPreferredSmsSubscription() = 1; fun asBinder() = Binder() }))
        // The FileProvider cache is a private static field, so it is reached by reflection and
        // cast to HashMap. Once it is cleared, the next URI request resolves its paths again
        // against the current files folder.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

/**
 * Permissions are granted through the application's shadow. Any permission not listed here stays
 * denied for the test, which the tests without ACCESS_FINE_LOCATION rely on to get no fix.
 */
internal fun SafetyApplication.grant(vararg permissions: String) = shadowOf(this).grantPermissions(*permissions)

/** A GPS fix as the framework LocationManager reports it. */
internal fun SafetyApplication.gpsFix(lat: Double, lng: Double) =
    shadowOf(getSystemService(LocationManager::class.java)).setLastKnownLocation(
        LocationManager.GPS_PROVIDER,
        Location(LocationManager.GPS_PROVIDER).apply {
            // The fix has an accuracy of 8 m and is stamped with the current time. Tests compare
            // its latitude and longitude as exact doubles.
            latitude = lat; longitude = lng; accuracy = 8f; time = System.currentTimeMillis()
        }
    )

/** Destination and text of the last SMS handed to SmsManager (the shadow keeps only the last one). */
internal fun SafetyApplication.lastSms(): Pair<String, String>? {
    // When the system-service lookup returns null, the default SmsManager is shadowed instead.
    val sms = shadowOf(getSystemService(SmsManager::class.java) ?: SmsManager.getDefault())
    // Multipart sends are checked first. The parts are joined back into one string so assertions
    // can search the whole message with contains.
    sms.lastSentMultipartTextMessageParams?.let { return it.destinationAddress to it.parts.joinToString("") }
    // Returns null when neither a single nor a multipart SMS was recorded. The WhatsApp test
    // asserts exactly that.
    return sms.lastSentTextMessageParams?.let { it.destinationAddress to it.text }
}

/**
 * Each nextStartedActivity call removes and returns the next recorded intent, and null ends the
 * sequence. A second call in the same test therefore sees only activities started after the first
 * call.
 */
internal fun SafetyApplication.startedActivities(): List<Intent> =
    generateSequence { shadowOf(this).nextStartedActivity }.toList()

/**
 * The first contact is primary, and its name and phone carry surrounding spaces. This lets tests
 * check trimming and check that the call goes to the primary's trimmed number.
 */
internal suspend fun SafetyApplication.saveAnaAndBruno() {
    repository.saveContact(EmergencyContact(name = "  Ana  ", phone = " 11911110000 ", isPrimary = true))
    repository.saveContact(EmergencyContact(name = "Bruno", phone = "11922220000"))
}

/**
 * Runs on Robolectric with the manifest's SafetyApplication and its real Room database. The
 * Android effects are read back from the shadows rather than sent.
 */
@RunWith(AndroidJUnit4::class)
class SafetyRepositoryJobsTest {
    private lateinit var app: SafetyApplication

    @Before
    fun setUp() {
        // Every test starts with empty tables, a registered SMS service and a cleared FileProvider
        // cache.
        app = freshApp()
    }

    @Test
    fun manualSosStoresEventTextsEveryContactCallsPrimaryAndNotifies() = runBlocking {
        // All four permissions are granted so every step of the SOS runs: the fix, the texts, the
        // call and the notification.
        app.grant(ACCESS_FINE_LOCATION, SEND_SMS, CALL_PHONE, POST_NOTIFICATIONS)
        app.gpsFix(-23.5505, -46.6333)
        app.saveAnaAndBruno()
        // Names and phones are saved trimmed.
        assertEquals(listOf("Ana" to "11911110000", "Bruno" to "11922220000"),
            app.repository.observeContacts().first().map { it.name to it.phone })

        // With no arguments the use case stores an SOS_MANUAL event and places a call, as the
        // assertions below show.
        val result = app.triggerEmergencySOSUseCase()

        // An SMS count of 2 means one text per saved contact. The coordinates are exactly those of
        // the GPS fix.
        assertEquals(SosDispatchResult(smsSentCount = 2, callInitiated = true, latitude = -23.5505, longitude = -46.6333), result)
        // single() fails if the trigger stored zero events or more than one.
        val event = app.repository.observeEmergencyEvents().first().single()
        assertEquals(listOf(EmergencyEventType.SOS_MANUAL, -23.5505, -46.6333, false),
            listOf(event.type, event.latitude, event.longitude, event.resolved))
        // Only the last SMS is visible, and it went to the second saved contact. The primary's
        // text is only counted through smsSentCount.
        val (to, text) = app.lastSms()!!
        assertEquals("11922220000", to)
        assertTrue(text, text.contains("https://maps.google.com/?q=-23.5505,-46.6333"))
        // Exactly one ACTION_CALL intent is allowed, and its tel: URI uses the primary's number as
        // saved after trimming.
        val call = app.startedActivities().single { it.action == Intent.ACTION_CALL }
        assertEquals("tel:11911110000", call.dataString)
        // Exactly one notification was posted. It carries a title, the SOS channel and a single
        // action.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Protocolo SOS Acionado", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(EmergencyDispatcher.SOS_CHANNEL_ID, notification.channelId)
        assertEquals("Enviar GPS no WhatsApp", notification.actions.single().title)
    }

    @Test
    fun whatsAppSosOpensWhatsAppForEveryContactAndPlacesNoCall() = runBlocking {
        // Location and notification permissions are not granted, so only the texts and the call
        // are in play, and initiateCall = false rules out the call.
        app.grant(SEND_SMS, CALL_PHONE)
        // Adding the package makes WhatsApp appear installed. Without it, the texts go by SMS, as
        // the rules test shows.
        shadowOf(app.packageManager).addPackage("com.whatsapp")
        app.saveAnaAndBruno()

        val result = app.triggerEmergencySOSUseCase(initiateCall = false)

        // smsSentCount counts the two WhatsApp messages even though nothing goes through
        // SmsManager.
        assertEquals(2, result.smsSentCount)
        assertFalse(result.callInitiated)
        val opened = app.startedActivities()
        assertEquals(listOf("com.whatsapp", "com.whatsapp"), opened.map { it.`package` })
        // The phone parameter is "55" followed by the saved number, so 11911110000 becomes
        // 5511911110000. A set is used because the order of the two intents is not asserted.
        assertEquals(setOf("5511911110000", "5511922220000"), opened.map { it.data!!.getQueryParameter("phone") }.toSet())
        assertTrue(opened.all { it.data!!.getQueryParameter("text")!!.startsWith("SOS ALERTAFAMILIA") })
        // Null confirms that neither kind of SMS send happened.
        assertNull(app.lastSms())
    }

    @Test
    fun safeZoneFromGpsAlertsOnceOnLeavingAndCountsEverythingInsideWhenPaused() = runBlocking {
        // CALL_PHONE is not granted, so the exit alert can only text and notify.
        app.grant(ACCESS_FINE_LOCATION, SEND_SMS, POST_NOTIFICATIONS)
        app.repository.saveContact(EmergencyContact(name = "Ana", phone = "11911110000"))
        app.gpsFix(-23.5505, -46.6333)

        // Play services cannot register the fence here (a failed Result); the zone is saved all the same.
        app.manageGeofenceUseCase.setFromCurrentLocation(150f)
        // The saved zone takes the fix's coordinates and the requested 150 m radius, even though
        // the fence registration failed.
        assertEquals(GeofenceConfig(latitude = -23.5505, longitude = -46.6333, radiusMeters = 150f),
            app.repository.observeHomeGeofence().first())

        app.gpsFix(-23.5605, -46.6333) // about 1.1 km south
        // Takes the current fix, stores a location point and judges it against the zone. The
        // result is non-null here because a fix exists.
        val outside = app.repository.recordCurrentLocationSnapshot()!!
        assertFalse(outside.insideSafeZone)
        // Without an address, the hint is the coordinates with five decimals, so -23.5605 is shown
        // as -23.56050.
        assertEquals("Lat -23.56050, Lng -46.63330", outside.addressHint) // Geocoder has no address here
        // Leaving the zone stores one GEOFENCE_EXIT event and texts the only contact.
        val exit = app.repository.observeEmergencyEvents().first().single()
        assertEquals(EmergencyEventType.GEOFENCE_EXIT, exit.type)
        assertEquals("11911110000", app.lastSms()?.first)

        app.repository.recordCurrentLocationSnapshot() // within 15 minutes: no second alert
        // The second outside snapshot leaves the event count at 1.
        assertEquals(1, app.repository.observeEmergencyEvents().first().size)

        // Same centre and radius, but the zone is paused with isActive = false.
        app.manageGeofenceUseCase.updateManual("Casa", -23.5505, -46.6333, 150f, isActive = false)
        // With the zone paused, the point counts as inside even though the fix is still about 1.1
        // km away.
        assertTrue(app.repository.recordCurrentLocationSnapshot()!!.insideSafeZone)
        // The history is read newest first: the paused-zone point (true), then the two outside
        // points.
        assertEquals(listOf(true, false, false), app.repository.observeLocationHistory().first().map { it.insideSafeZone })
    }

    @Test
    fun medicationIsScheduledMissedConfirmedAndDeleted() = runBlocking {
        app.grant(SEND_SMS, POST_NOTIFICATIONS)
        // One admin and one non-admin contact, to show that only admins are texted about a missed
        // dose.
        app.repository.saveContact(EmergencyContact(name = "Ana", phone = "11911110000", isAdmin = true))
        app.repository.saveContact(EmergencyContact(name = "Zeca", phone = "11933330000", isAdmin = false))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

        // Hour 25 and minute -3 are out of range. They are stored as 23 and 0, and the name and
        // dosage are trimmed.
        app.manageMedicationScheduleUseCase.addOrUpdate("  Losartana ", " 50 mg ", 25, -3)
        val med = app.repository.observeMedications().first().single()
        assertEquals(listOf<Any>("Losartana", "50 mg", 23, 0), listOf(med.name, med.dosage, med.hour, med.minute))
        // Exactly one alarm is scheduled. It is in the future, at hour 23 local time, matching the
        // clamped hour.
        val alarm = alarms.scheduledAlarms.single()
        assertTrue(alarm.triggerAtMs > System.currentTimeMillis())
        assertEquals(23, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }.get(Calendar.HOUR_OF_DAY))

        // The scheduled time is 15 minutes in the past, and nothing has been confirmed, so the
        // miss is recorded.
        app.repository.reportMedicationMissed(med.id, "Losartana", System.currentTimeMillis() - 15 * 60_000L)
        assertEquals(MedicationStatus.MISSED, app.repository.observeMedications().first().single().lastStatus)
        assertEquals(EmergencyEventType.MEDICATION_MISSED, app.repository.observeEmergencyEvents().first().single().type)
        assertEquals("11911110000", app.lastSms()?.first) // admins only: Zeca, listed after Ana, gets nothing

        // The confirmation changes the status and adds a second log entry. Log entries are named
        // "name (dosage)".
        app.manageMedicationScheduleUseCase.confirmTaken(med.id)
        assertEquals(MedicationStatus.CONFIRMED, app.repository.observeMedications().first().single().lastStatus)
        // A set is used because the order of the two log entries is not asserted.
        assertEquals(setOf("Losartana (50 mg)" to MedicationStatus.MISSED, "Losartana (50 mg)" to MedicationStatus.CONFIRMED),
            app.repository.observeMedicationLogs().first().map { it.medicationName to it.status }.toSet())

        // Removing the medication also cancels its alarm, leaving none scheduled.
        app.manageMedicationScheduleUseCase.remove(med)
        assertTrue(app.repository.observeMedications().first().isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun historyResolvesDeletesAndClearsWithExportedReports() = runBlocking {
        // No permissions are granted, yet each trigger still stores its event: here one SOS_MANUAL
        // and one SOS_VOICE.
        app.triggerEmergencySOSUseCase()
        app.triggerEmergencySOSUseCase(EmergencyEventType.SOS_VOICE)
        val events = app.repository.observeEmergencyEvents().first()
        val manual = events.single { it.type == EmergencyEventType.SOS_MANUAL }
        val voice = events.single { it.type == EmergencyEventType.SOS_VOICE }

        // Only the resolved event changes. The other keeps resolved = false.
        app.repository.resolveEmergencyEvent(manual.id)
        assertEquals(setOf(manual.id to true, voice.id to false),
            app.repository.observeEmergencyEvents().first().map { it.id to it.resolved }.toSet())
        app.repository.deleteEmergencyEvent(voice.id)
        assertEquals(listOf(manual.id), app.repository.observeEmergencyEvents().first().map { it.id })

        // The export writes one PDF under filesDir/reports. The returned URI is not needed here.
        app.exportMedicalReportUseCase()
        val reports = File(app.filesDir, "reports")
        assertEquals(1, reports.listFiles()!!.size)
        // Clearing the history also deletes the exported reports, so the folder goes from 1 file
        // to 0.
        app.repository.clearEmergencyEvents()
        assertTrue(app.repository.observeEmergencyEvents().first().isEmpty())
        assertEquals(0, reports.listFiles()!!.size)
    }

    @Test
    fun medicalReportPdfHoldsPatientEntriesAndSummaryAndIsShared() = runBlocking {
        app.repository.updatePatientName("Maria Silva")
        app.triggerEmergencySOSUseCase()
        app.triggerEmergencySOSUseCase(EmergencyEventType.FALL_DETECTED)
        app.manageMedicationScheduleUseCase.addOrUpdate("Losartana", "50 mg", 8, 0)
        app.manageMedicationScheduleUseCase.confirmTaken(app.repository.observeMedications().first().single().id)
        // 2 right answers out of 3 gives 2/3 ≈ 66.7%, which the report shows as 67% from one
        // assessment.
        app.recordCognitiveCheckUseCase(2, 3, "Orientado no tempo")

        // A non-null content URI is returned from the FileProvider for the single report file.
        val uri = app.exportMedicalReportUseCase()!!

        assertEquals("content", uri.scheme)
        assertEquals("com.example.safetyapp.fileprovider", uri.authority)
        val pdf = File(app.filesDir, "reports").listFiles()!!.single()
        assertEquals(pdf.name, uri.lastPathSegment)
        // PDFBox reads back the generated file's text so the expected lines can be searched.
        val text = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
        // One manual trigger and one FALL_DETECTED trigger give 1 SOS and 1 fall. There are no
        // fence exits, and the one dose is confirmed.
        listOf(
            "Paciente: Maria Silva",
            "Acionamentos SOS: 1 | Quedas detectadas: 1 | Saídas da cerca: 0",
            "Medicação: 1 confirmada(s) / 0 não confirmada(s)",
            "Média de clareza cognitiva: 67% (1 avaliações)",
            "SOS_MANUAL - Botão SOS acionado manualmente",
            "FALL_DETECTED - Possível queda severa detectada sem resposta",
            "Losartana (50 mg) - CONFIRMADA",
            "Clareza: 2/3 - Orientado no tempo"
        ).forEach { assertTrue("'$it' missing from:\n$text", text.contains(it)) }

        // The licence is saved before the activity is built, so MainActivity starts licensed.
        app.preferences.saveAccessLicense(phase = 1, label = "Licença de teste", code = "000000")
        // setup() runs the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.shareMedicalReport(uri)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the send intent in EXTRA_INTENT, and that intent's EXTRA_STREAM must
        // be the report URI itself.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }
}
