/*
 * Builds the app's single shared object graph once, when the process starts. Local components are
 * created first, then the repository that wraps them, and then the use cases that all share that
 * one repository. Other Android components reach these objects by casting applicationContext to
 * this class, as the medication receiver does. The assignment order matters: each lateinit
 * property must be set before anything that reads it.
 */
package com.example.safetyapp

import android.app.Application
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.safetyapp.data.emergency.EmergencyDispatcher
import com.example.safetyapp.data.local.FamilyPreferences
import com.example.safetyapp.data.local.SafetyDatabase
import com.example.safetyapp.data.location.LocationAndGeofenceManager
import com.example.safetyapp.data.medication.MedicationScheduler
import com.example.safetyapp.data.report.MedicalReportExporter
import com.example.safetyapp.data.repository.SafetyRepositoryImpl
import com.example.safetyapp.data.voice.LiveRadioVoiceEngine
import com.example.safetyapp.domain.repository.SafetyRepository
import com.example.safetyapp.domain.usecase.ExportMedicalReportUseCase
import com.example.safetyapp.domain.usecase.ManageGeofenceUseCase
import com.example.safetyapp.domain.usecase.ManageMedicationScheduleUseCase
import com.example.safetyapp.domain.usecase.RecordCognitiveCheckUseCase
import com.example.safetyapp.domain.usecase.TriggerEmergencySOSUseCase
import java.util.concurrent.TimeUnit

class SafetyApplication : Application(), Configuration.Provider {
    /**
     * The properties are public to read and private to set, so only onCreate assigns them; reading
     * one before onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var database: SafetyDatabase
        private set
    lateinit var preferences: FamilyPreferences
        private set
    lateinit var locationManager: LocationAndGeofenceManager
        private set
    lateinit var emergencyDispatcher: EmergencyDispatcher
        private set
    lateinit var medicationScheduler: MedicationScheduler
        private set
    lateinit var reportExporter: MedicalReportExporter
        private set
    lateinit var radioVoiceEngine: LiveRadioVoiceEngine
        private set
    lateinit var repository: SafetyRepository
        private set

    /**
     * The use cases all hold the same repository instance, so state written through one use case
     * is visible to the others.
     */
    lateinit var triggerEmergencySOSUseCase: TriggerEmergencySOSUseCase
        private set
    lateinit var manageMedicationScheduleUseCase: ManageMedicationScheduleUseCase
        private set
    lateinit var manageGeofenceUseCase: ManageGeofenceUseCase
        private set
    lateinit var recordCognitiveCheckUseCase: RecordCognitiveCheckUseCase
        private set
    lateinit var exportMedicalReportUseCase: ExportMedicalReportUseCase
        private set

    /**
     * Android calls this before any activity, service or receiver of the app is created, so those
     * components find the properties already set.
     */
    override fun onCreate() {
        super.onCreate()

        // Initialize Local Components
        database = SafetyDatabase.getInstance(this)
        // Each component gets the application context, which lives as long as the process.
        preferences = FamilyPreferences(this)
        locationManager = LocationAndGeofenceManager(this)
        emergencyDispatcher = EmergencyDispatcher(this)
        medicationScheduler = MedicationScheduler(this)
        reportExporter = MedicalReportExporter(this)
        radioVoiceEngine = LiveRadioVoiceEngine(this)

        // Initialize Repository with DAO and local systems
        repository = SafetyRepositoryImpl(
            dao = database.safetyDao(),
            preferences = preferences,
            locationManager = locationManager,
            emergencyDispatcher = emergencyDispatcher,
            medicationScheduler = medicationScheduler,
            reportExporter = reportExporter
        )

        // Initialize Domain Use Cases
        triggerEmergencySOSUseCase = TriggerEmergencySOSUseCase(repository)
        // Created after the repository, since each constructor reads the lateinit repository,
        // which would throw if it were still unset.
        manageMedicationScheduleUseCase = ManageMedicationScheduleUseCase(repository)
        manageGeofenceUseCase = ManageGeofenceUseCase(repository)
        recordCognitiveCheckUseCase = RecordCognitiveCheckUseCase(repository)
        exportMedicalReportUseCase = ExportMedicalReportUseCase(repository)

        // The periodic location check runs once per process start as unique work, so a restart
        // keeps the existing schedule instead of adding another.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            GEOFENCE_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<GeofenceWorker>(15, TimeUnit.MINUTES).build()
        )
    }

    /**
     * WorkManager is initialised on demand from this configuration.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    companion object {
        const val GEOFENCE_WORK_NAME = "geofence_periodic_check"
    }
}
