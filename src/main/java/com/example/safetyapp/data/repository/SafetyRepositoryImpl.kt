/*
 * Implements the safety repository by turning Room entities into domain models for observation and
 * by running the side effects behind each user action: SOS alerts, geofence checks, medication
 * reminders, reports and preference updates. Most suspend methods switch to Dispatchers.IO, read
 * or write through SafetyDao, then hand off to EmergencyDispatcher for SMS, calls and
 * notifications, to LocationAndGeofenceManager for GPS, or to MedicationScheduler for reminders.
 * Emergency events are the shared record: the SOS, geofence and missed-medication paths all insert
 * into the same table, and the location snapshot reads it back to suppress repeated exit alerts.
 */
package com.example.safetyapp.data.repository

import android.net.Uri
import com.example.safetyapp.data.emergency.EmergencyDispatcher
import com.example.safetyapp.data.licensing.AccessLicenseManager
import com.example.safetyapp.data.local.CognitiveCheckEntity
import com.example.safetyapp.data.local.EmergencyContactEntity
import com.example.safetyapp.data.local.EmergencyEventEntity
import com.example.safetyapp.data.local.FamilyPreferences
import com.example.safetyapp.data.local.FamilySecurityPrefs
import com.example.safetyapp.data.local.LocationPointEntity
import com.example.safetyapp.data.local.MedicationEntity
import com.example.safetyapp.data.local.MedicationLogEntity
import com.example.safetyapp.data.local.SafetyDao
import com.example.safetyapp.data.location.LocationAndGeofenceManager
import com.example.safetyapp.data.medication.MedicationScheduler
import com.example.safetyapp.data.report.MedicalReportExporter
import com.example.safetyapp.domain.model.CognitiveCheckRecord
import com.example.safetyapp.domain.model.EmergencyContact
import com.example.safetyapp.domain.model.EmergencyEvent
import com.example.safetyapp.domain.model.EmergencyEventType
import com.example.safetyapp.domain.model.FallSensitivity
import com.example.safetyapp.domain.model.GeofenceConfig
import com.example.safetyapp.domain.model.LocationPoint
import com.example.safetyapp.domain.model.MedicationItem
import com.example.safetyapp.domain.model.MedicationLog
import com.example.safetyapp.domain.model.SosDispatchResult
import com.example.safetyapp.domain.repository.SafetyRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Concrete repository that coordinates Room database operations, SMS/call dispatch,
 * GPS geofencing, medication reminders and medical report export.
 */
class SafetyRepositoryImpl(
    internal val dao: SafetyDao,
    private val preferences: FamilyPreferences,
    internal val locationManager: LocationAndGeofenceManager,
    private val emergencyDispatcher: EmergencyDispatcher,
    private val medicationScheduler: MedicationScheduler,
    private val reportExporter: MedicalReportExporter
) : SafetyRepository {

    /**
     * Exposes the preference holder's StateFlow directly; the SOS, geofence and missed-medication
     * paths read its current value at call time rather than collecting it.
     */
    override val securityPrefs: StateFlow<FamilySecurityPrefs> = preferences.state

    /**
     * Each emission of the DAO list is mapped field by field into domain contacts, so any change
     * in the table re-emits the whole converted list.
     */
    override fun observeContacts(): Flow<List<EmergencyContact>> =
        ObserveContactsFlow(dao.observeContacts())

    /**
     * Emits null while no home geofence row exists; a config is built only when the entity is
     * present.
     */
    override fun observeHomeGeofence(): Flow<GeofenceConfig?> =
        ObserveHomeGeofenceFlow(dao.observeHomeGeofence())

    /**
     * Points keep the accuracy, street hint and inside flag computed when the snapshot was
     * recorded; nothing is recalculated here.
     */
    override fun observeLocationHistory(): Flow<List<LocationPoint>> =
        LocationHistoryMapFlow(dao.observeLocationHistory())

    /**
     * saveMedication writes the enum name, and the confirm and missed paths write the literals
     * CONFIRMED and MISSED; an unknown stored name reads as PENDING.
     */
    override fun observeMedications(): Flow<List<MedicationItem>> =
        MedicationsMapFlow(dao.observeMedications(), this)

    /**
     * Log status is parsed into the enum like medication status.
     */
    override fun observeMedicationLogs(): Flow<List<MedicationLog>> =
        MedicationLogsMapFlow(dao.observeMedicationLogs(), this)

    /**
     * Parsing the type column ties this flow to the strings written elsewhere:
     * reportMedicationMissed writes the literal MEDICATION_MISSED, which must stay equal to the
     * constant's name.
     */
    override fun observeEmergencyEvents(): Flow<List<EmergencyEvent>> =
        ObserveEmergencyEventsFlow(dao.observeEmergencyEvents(), this)

    override fun observeCognitiveChecks(): Flow<List<CognitiveCheckRecord>> =
        ObserveCognitiveChecksFlow(dao.observeCognitiveChecks())

    // --- DB Contacts ---
    override suspend fun saveContact(contact: EmergencyContact): Unit = withContext(Dispatchers.IO) {
        // Name and phone lose leading and trailing whitespace before insert, while flags and id
        // are copied unchanged.
        dao.insertContact(
            EmergencyContactEntity(
                id = contact.id,
                name = contact.name.trim(),
                phone = contact.phone.trim(),
                isPrimary = contact.isPrimary,
                isAdmin = contact.isAdmin
            )
        )
    }

    override suspend fun deleteContact(contact: EmergencyContact): Unit = withContext(Dispatchers.IO) {
        // The entity is rebuilt from the domain values without trimming, unlike saveContact.
        dao.deleteContact(
            EmergencyContactEntity(
                id = contact.id,
                name = contact.name,
                phone = contact.phone,
                isPrimary = contact.isPrimary,
                isAdmin = contact.isAdmin
            )
        )
    }

    // --- Protocolo SOS ---
    override suspend fun sendEmergencyAlert(
        type: EmergencyEventType,
        customReason: String?,
        initiateCall: Boolean
    ): SosDispatchResult = withContext(Dispatchers.IO) {
        // GPS atual, ou o último ponto salvo como alternativa
        val preciseLoc = locationManager.getCurrentLocation()
        // Read even when a GPS fix arrives, because it is the fallback for latitude and longitude
        // below.
        val latestCached = dao.getLatestLocationOnce()
        
        // Each coordinate falls back on its own; with no fix and no saved point both stay null,
        // and the event, message and result all carry null coordinates.
        val activeLat = preciseLoc?.latitude ?: latestCached?.latitude
        val activeLng = preciseLoc?.longitude ?: latestCached?.longitude

        // Exhaustive when over the event type, so adding a constant to EmergencyEventType requires
        // a new default text here.
        val defaultReason = when (type) {
            EmergencyEventType.SOS_MANUAL -> "Botão SOS acionado manualmente"
            EmergencyEventType.SOS_VOLUME_BUTTON -> "SOS acionado por triplo clique no botão de volume"
            EmergencyEventType.SOS_VOICE -> "SOS acionado por comando de voz"
            EmergencyEventType.FALL_DETECTED -> "Possível queda severa detectada sem resposta"
            EmergencyEventType.GEOFENCE_EXIT -> "Saída da área segura (Cerca Virtual)"
            EmergencyEventType.GEOFENCE_ENTER -> "Retorno à área segura"
            EmergencyEventType.MEDICATION_MISSED -> "Medicação não confirmada no prazo"
            EmergencyEventType.RADIO_URGENT -> "Canal de voz de urgência aberto com o responsável"
        }
        // A non-null customReason wins even if it is empty; only null selects the default text.
        val finalMessage = customReason ?: defaultReason

        // 1. Registrar Evento no Banco de Dados
        dao.insertEmergencyEvent(
            EmergencyEventEntity(
                type = type.name,
                details = finalMessage,
                latitude = activeLat,
                longitude = activeLng,
                timestampMillis = System.currentTimeMillis(),
                resolved = false
            )
        )

        // 2. Mapear Contatos Familiares
        val allContacts = dao.getContactsOnce()
        // Patient name and the WhatsApp-only flag are read once from the current preference state,
        // so a change during this dispatch does not affect it.
        val patientName = preferences.state.value.patientName
        val whatsappOnly = preferences.state.value.whatsAppOnlySos

        // 3. Formatar mensagem com a localização
        val alertMessage = emergencyDispatcher.buildEmergencyMessage(
            patientName = patientName,
            reason = finalMessage,
            lat = activeLat,
            lng = activeLng
        )

        // Ligação só se o usuário pediu, o modo só-WhatsApp está desligado e há um telefone válido
        val primaryContact = allContacts.firstOrNull { it.isPrimary } ?: allContacts.firstOrNull()
        // The call target is the first contact flagged isPrimary, else the first contact at all. A
        // call needs every condition: initiateCall true with whatsAppOnlySos on gives false, and
        // so does an empty contact list, where primaryContact is null.
        val shouldCall = initiateCall && !whatsappOnly && primaryContact != null && primaryContact.phone.isNotBlank()

        // 4. Enviar SMS a todos os contatos
        val smsAttempts = emergencyDispatcher.sendSmsToContacts(
            phoneNumbers = allContacts.map { it.phone },
            message = alertMessage,
            allowGsmSmsWithoutWhatsApp = !shouldCall
        )

        // 5. Disparar Chamada de Voz
        val callDialed = if (shouldCall && primaryContact != null) {
            // The repeated null check lets the smart cast reach primaryContact.phone; callDialed
            // is whatever the dispatcher returns.
            emergencyDispatcher.initiateEmergencyCall(primaryContact.phone)
        } else false

        // 6. Exibir Notificação Crítica
        emergencyDispatcher.showHighPriorityNotification(
            notificationId = 9001,
            title = "Protocolo SOS Acionado",
            message = if (whatsappOnly || !initiateCall) {
                "$finalMessage. WhatsApp aberto com localização GPS (sem custo de operadora)."
            } else {
                "$finalMessage. Toque em 'Enviar GPS no WhatsApp' para compartilhar sua localização."
            },
            targetPhone = primaryContact?.phone,
            smsText = alertMessage
        )

        // The result carries the SMS attempts and the coordinates actually used, which may come
        // from the cached point rather than a live fix. The notification text above depends on
        // whatsappOnly or !initiateCall, not on shouldCall, so a requested call with no contacts
        // still gets the second wording.
        SosDispatchResult(
            smsSentCount = smsAttempts,
            callInitiated = callDialed,
            latitude = activeLat,
            longitude = activeLng
        )
    }

    override suspend fun resolveEmergencyEvent(eventId: Long): Unit = withContext(Dispatchers.IO) {
        // Marks one event resolved by id; the id is passed straight to the DAO without a lookup.
        dao.markEventResolved(eventId)
    }

    override suspend fun deleteEmergencyEvent(eventId: Long): Unit = withContext(Dispatchers.IO) {
        dao.deleteEmergencyEvent(eventId)
    }

    override suspend fun clearEmergencyEvents(): Unit = withContext(Dispatchers.IO) {
        // Exported reports are removed together with the events table; medication logs and
        // cognitive checks stay.
        dao.clearEmergencyEvents()
        reportExporter.clearExportedReports()
    }

    // --- Cerca Virtual & Histórico GPS ---
    override suspend fun configureHomeGeofence(
        label: String, latitude: Double, longitude: Double, radiusMeters: Float, isActive: Boolean
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // ConfigureHomeGeofenceAction clamps the radius, saves the config whatever registration
        // returns, and removes the fence instead of registering it when the zone is paused.
        ConfigureHomeGeofenceAction(radiusMeters, this@SafetyRepositoryImpl, label, latitude, longitude, isActive)()
    }

    override suspend fun setHomeGeofenceFromCurrentLocation(radiusMeters: Float): Result<GeofenceConfig> =
        withContext(Dispatchers.IO) {
            val loc = locationManager.getCurrentLocation()
            // Without a fix this returns a failure, and nothing is registered or saved.
            if (loc == null) {
                return@withContext Result.failure(
                    IllegalStateException("Não foi possível obter o GPS atual. Verifique a permissão e o sinal.")
                )
            }
            // The radius is clamped to 50..5000 metres: a request of 20 becomes 50 and 8000
            // becomes 5000.
            val config = GeofenceConfig(
                id = HOME_GEOFENCE_ID,
                label = "Casa (Área Segura)",
                latitude = loc.latitude,
                longitude = loc.longitude,
                radiusMeters = radiusMeters.coerceIn(50f, 5000f),
                isActive = true
            )
            // map keeps a failure from configureHomeGeofence unchanged and replaces a Unit success
            // with the config built here.
            configureHomeGeofence(
                label = config.label,
                latitude = config.latitude,
                longitude = config.longitude,
                radiusMeters = config.radiusMeters,
                isActive = true
            ).map { config }
        }

    override suspend fun recordCurrentLocationSnapshot(): LocationPoint? = withContext(Dispatchers.IO) {
        // Returns null with no fix, so nothing is stored or checked.
        val loc = locationManager.getCurrentLocation() ?: return@withContext null
        val homeGf = dao.getHomeGeofenceOnce()
        // Containment is tested only against an active home geofence; with none or an inactive one
        // every point counts as inside, so no exit alert can start from here.
        val isInside = if (homeGf != null && homeGf.isActive) {
            val dist = LocationAndGeofenceManager.distanceMeters(
                loc.latitude, loc.longitude,
                homeGf.latitude, homeGf.longitude
            )
            // The bound is inclusive: with a 200 m radius, a point exactly 200 m away is inside.
            dist <= homeGf.radiusMeters
        } else {
            true
        }
        // The street hint is resolved after the containment test and stored with the point.
        val streetHint = locationManager.resolveStreetHint(loc.latitude, loc.longitude)
        // One timestamp is shared by the stored row, the returned point and the 15-minute window
        // check below.
        val now = System.currentTimeMillis()
        // The row id returned by the insert is reused in the domain point, so the caller sees the
        // same id the history flow will show.
        val id = dao.insertLocation(
            LocationPointEntity(
                latitude = loc.latitude,
                longitude = loc.longitude,
                accuracyMeters = loc.accuracy,
                addressHint = streetHint,
                timestampMillis = now,
                insideSafeZone = isInside
            )
        )
        val saved = LocationPoint(
            id = id,
            latitude = loc.latitude,
            longitude = loc.longitude,
            accuracyMeters = loc.accuracy,
            addressHint = streetHint,
            timestampMillis = now,
            insideSafeZone = isInside
        )
        // An exit alert needs an outside point and an active geofence; the last two tests repeat
        // the containment condition, since isInside is true whenever either fails.
        if (!isInside && homeGf != null && homeGf.isActive) {
            // Evita alertas repetidos se o evento mais recente já é uma saída nos últimos 15 minutos
            val recentExit = dao.getEmergencyEventsOnce().firstOrNull()?.takeIf {
                // Only the first row from getEmergencyEventsOnce is checked, so suppression relies
                // on that query listing the newest event first. The window is 15 * 60 * 1000 =
                // 900000 ms: an exit logged 10 minutes ago blocks a new alert, one logged 16
                // minutes ago does not, and any newer event of another type lets it through.
                it.type == "GEOFENCE_EXIT" &&
                    now - it.timestampMillis < 15 * 60 * 1000L
            }
            if (recentExit == null) {
                // Uses the same path as a geofence transition callback, which takes its own fix,
                // logs the event, notifies and texts every contact.
                handleGeofenceTransition(homeGf.id, entered = false)
            }
        }
        // The snapshot is returned whether or not an alert was sent.
        saved
    }

    override suspend fun handleGeofenceTransition(geofenceId: String, entered: Boolean): Unit = withContext(Dispatchers.IO) {
        // A fresh fix is taken here; if it fails, the event and the SMS carry null coordinates.
        val currentLoc = locationManager.getCurrentLocation()
        val eventType = if (entered) EmergencyEventType.GEOFENCE_ENTER else EmergencyEventType.GEOFENCE_EXIT
        val message = if (entered) {
            "Entrada detectada na área segura ($geofenceId)"
        } else {
            "Saída detectada fora da área segura ($geofenceId)"
        }

        // Salvar log de movimento
        dao.insertEmergencyEvent(
            EmergencyEventEntity(
                type = eventType.name,
                details = message,
                latitude = currentLoc?.latitude,
                longitude = currentLoc?.longitude,
                timestampMillis = System.currentTimeMillis(),
                resolved = entered // Entrada já é registrada como resolvida
            )
        )

        // Both directions use one notification id, distinct from the SOS id 9001.
        emergencyDispatcher.showHighPriorityNotification(
            notificationId = 9002,
            title = if (entered) "Área Segura: Retorno" else "Alerta: Saída da Cerca Virtual",
            message = message
        )

        // Se saiu de casa, disparar alerta automático via SMS para familiares
        if (!entered) {
            // Unlike the missed-medication path, exit alerts go to every contact rather than only
            // admins, and no call is placed.
            val contacts = dao.getContactsOnce()
            val autoAlertMsg = emergencyDispatcher.buildEmergencyMessage(
                patientName = preferences.state.value.patientName,
                reason = message,
                lat = currentLoc?.latitude,
                lng = currentLoc?.longitude
            )
            // Called without the allowGsmSmsWithoutWhatsApp argument, so the dispatcher's default
            // applies.
            emergencyDispatcher.sendSmsToContacts(
                contacts.map { it.phone },
                autoAlertMsg
            )
        }
    }

    // --- Medicamentos & Agenda ---
    override suspend fun saveMedication(medication: MedicationItem): Unit = withContext(Dispatchers.IO) {
        val entity = MedicationEntity(
            id = medication.id,
            name = medication.name,
            dosage = medication.dosage,
            hour = medication.hour,
            minute = medication.minute,
            isActive = medication.isActive,
            lastStatus = medication.lastStatus.name,
            lastConfirmedAt = medication.lastConfirmedAt
        )
        val insertedId = dao.insertMedication(entity)
        // A new medication has id 0, so the id generated by the insert keys the reminder; an
        // existing one keeps its own id, so editing id 7 reschedules reminder 7.
        val finalId = if (medication.id != 0L) medication.id else insertedId
        
        // Agendar ou cancelar o lembrete diário
        if (medication.isActive) {
            // Active items get a daily reminder at hour:minute; inactive ones have any reminder
            // for that id cancelled, so switching isActive off stops alerts.
            medicationScheduler.scheduleDailyReminder(
                medicationId = finalId,
                medicationName = medication.name,
                dosage = medication.dosage,
                hour = medication.hour,
                minute = medication.minute
            )
        } else {
            medicationScheduler.cancelReminder(finalId)
        }
    }

    override suspend fun deleteMedication(medication: MedicationItem): Unit = withContext(Dispatchers.IO) {
        // The reminder is cancelled before the row is deleted, keyed by the domain id.
        medicationScheduler.cancelReminder(medication.id)
        dao.deleteMedication(
            MedicationEntity(
                id = medication.id,
                name = medication.name,
                dosage = medication.dosage,
                hour = medication.hour,
                minute = medication.minute,
                isActive = medication.isActive,
                lastStatus = medication.lastStatus.name,
                lastConfirmedAt = medication.lastConfirmedAt
            )
        )
    }

    override suspend fun confirmMedicationTaken(medicationId: Long): Unit = withContext(Dispatchers.IO) {
        // An unknown id does nothing: no status change and no log entry.
        val med = dao.getMedicationById(medicationId)
        if (med != null) {
            val now = System.currentTimeMillis()
            dao.updateMedication(
                med.copy(
                    lastStatus = "CONFIRMED",
                    lastConfirmedAt = now
                )
            )
            // Confirmation logs use the current time as both the scheduled and the action
            // timestamp; the name field joins name and dosage, such as "X (10 mg)".
            dao.insertMedicationLog(
                MedicationLogEntity(
                    medicationId = med.id,
                    medicationName = "${med.name} (${med.dosage})",
                    scheduledTimeMillis = now,
                    status = "CONFIRMED",
                    actionTimeMillis = now
                )
            )
        }
    }

    /**
     * Guards run before any write: a deleted medication, or one confirmed at or after
     * scheduledMillis, ends the method. For an 08:00 slot, a confirmation at 08:05 is later and
     * skips the alert; one from the day before does not.
     */
    override suspend fun reportMedicationMissed(medicationId: Long, medicationName: String, scheduledMillis: Long): Unit = withContext(Dispatchers.IO) {
        val med = dao.getMedicationById(medicationId)
        val lastConfirmed = med?.lastConfirmedAt
        // Skip if the medication is gone or was already confirmed for this slot
        if (med == null) return@withContext
        if (lastConfirmed != null && lastConfirmed >= scheduledMillis) return@withContext

        val now = System.currentTimeMillis()
        // Only lastStatus changes; lastConfirmedAt is kept, and the guard above reads it on the
        // next missed report.
        dao.updateMedication(med.copy(lastStatus = "MISSED"))
        dao.insertMedicationLog(
            MedicationLogEntity(
                medicationId = med.id,
                medicationName = "${med.name} (${med.dosage})",
                scheduledTimeMillis = scheduledMillis,
                status = "MISSED",
                actionTimeMillis = now
            )
        )

        // The event has no coordinates and uses the passed medicationName, while the log uses the
        // stored name and dosage.
        dao.insertEmergencyEvent(
            EmergencyEventEntity(
                type = "MEDICATION_MISSED",
                details = "Medicação não confirmada: $medicationName",
                latitude = null,
                longitude = null,
                timestampMillis = now,
                resolved = false
            )
        )

        val contacts = dao.getContactsOnce()
        // Only admin contacts are texted; with no admins the phone list is empty.
        val familyPhones = contacts.filter { it.isAdmin }.map { it.phone }
        val alertMsg = "AVISO ALERTAFAMILIA (${preferences.state.value.patientName}): " +
            "Medicação '$medicationName' não foi confirmada no horário previsto."
        emergencyDispatcher.sendSmsToContacts(familyPhones, alertMsg)

        // Each medication gets its own notification id by offsetting from 9100, so id 3 gives
        // 9103, posted on the medication channel.
        emergencyDispatcher.showHighPriorityNotification(
            notificationId = 9100 + medicationId.toInt(),
            title = "Medicação Não Confirmada",
            message = "$medicationName não foi confirmada. Familiares avisados.",
            channelId = "safety_channel_medication"
        )
    }

    override suspend fun rescheduleAllActiveMedications(): Unit = withContext(Dispatchers.IO) {
        // Schedules a reminder for every active row; inactive rows are neither scheduled nor
        // cancelled here.
        dao.getActiveMedicationsOnce().forEach { med ->
            medicationScheduler.scheduleDailyReminder(
                medicationId = med.id,
                medicationName = med.name,
                dosage = med.dosage,
                hour = med.hour,
                minute = med.minute
            )
        }
    }

    override suspend fun recordCognitiveCheck(score: Int, maxScore: Int, summary: String): Unit = withContext(Dispatchers.IO) {
        // Score, maxScore and summary are stored as given, stamped with the current time.
        dao.insertCognitiveCheck(
            CognitiveCheckEntity(
                score = score,
                maxScore = maxScore,
                summary = summary,
                timestampMillis = System.currentTimeMillis()
            )
        )
    }

    // --- Relatórios ---
    override suspend fun exportMedicalReportPdf(): Uri = withContext(Dispatchers.IO) {
        // The patient name and the three lists are read at call time, so the PDF reflects the
        // database as of this call; the Uri is the exporter's return value.
        reportExporter.exportPdf(
            patientName = preferences.state.value.patientName,
            events = dao.getEmergencyEventsOnce(),
            medicationLogs = dao.getMedicationLogsOnce(),
            cognitiveChecks = dao.getCognitiveChecksOnce()
        )
    }

    // --- Config SharedPrefs ---
    override fun completeOnboarding() = preferences.setOnboardingCompleted(true)
    override fun updatePatientName(name: String) = preferences.setPatientName(name)
    override fun updateAdminPin(newPin: String) = preferences.updateAdminPin(newPin)
    /**
     * PIN checking is left entirely to FamilyPreferences; the repository holds no PIN state.
     */
    override fun verifyAdminPin(pin: String): Boolean = preferences.verifyPin(pin)
    override fun setBiometricEnabled(enabled: Boolean) = preferences.setBiometricEnabled(enabled)
    override fun setScreenPinningEnabled(enabled: Boolean) = preferences.setScreenPinningEnabled(enabled)
    override fun setFallDetectionEnabled(enabled: Boolean) = preferences.setFallDetectionEnabled(enabled)
    override fun setFallSensitivity(sensitivity: FallSensitivity) = preferences.setFallSensitivity(sensitivity)
    override fun setWhatsAppOnlySos(enabled: Boolean) = preferences.setWhatsAppOnlySos(enabled)

    override fun activateAccessCode(sixDigitCode: String): Result<String> {
        // The code is checked against the device id stored in preferences, not one passed by the
        // caller.
        val deviceIdentifier = preferences.state.value.deviceId
        val result = AccessLicenseManager.verifyActivationCode(sixDigitCode, deviceIdentifier)
        // Only a valid result saves phase, label and code, and the success text uses the label
        // from that result.
        return if (result.valid) {
            preferences.saveAccessLicense(
                phase = result.phase,
                label = result.label,
                code = sixDigitCode
            )
            Result.success("${result.label} ativada com sucesso!")
        } else {
            // An invalid code changes no stored license and returns a failure whose message
            // includes the device id.
            Result.failure(
                IllegalArgumentException(
                    "Senha inválida para o ID $deviceIdentifier! Verifique o código de 6 números."
                )
            )
        }
    }

    /**
     * Removes the saved license through preferences, with no database change.
     */
    override fun logoutAccessLicense() = preferences.clearAccessLicense()

    /**
     * HOME_GEOFENCE_ID is both the geofence request id and the id of the saved config, so
     * registering and saving always target the same single home zone.
     */
    private companion object {
        /** ID da cerca padrão "Casa". */
        const val HOME_GEOFENCE_ID = "HOME_SAFE_ZONE"
    }
}
