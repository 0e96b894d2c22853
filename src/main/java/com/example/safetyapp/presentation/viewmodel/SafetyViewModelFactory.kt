/*
 * Builds SafetyViewModel from the dependencies held by SafetyApplication, so the lifecycle
 * framework can create the view model with constructor arguments.
 */
package com.example.safetyapp.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.safetyapp.SafetyApplication

class SafetyViewModelFactory(private val app: SafetyApplication) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored and a SafetyViewModel is returned for any request, so the
        // unchecked cast to T holds only when SafetyViewModel is asked for.
        return SafetyViewModel(
            repository = app.repository,
            triggerEmergencySOSUseCase = app.triggerEmergencySOSUseCase,
            manageMedicationScheduleUseCase = app.manageMedicationScheduleUseCase,
            manageGeofenceUseCase = app.manageGeofenceUseCase,
            recordCognitiveCheckUseCase = app.recordCognitiveCheckUseCase,
            exportMedicalReportUseCase = app.exportMedicalReportUseCase,
            radioVoiceEngine = app.radioVoiceEngine
        ) as T
    }
}
