/*
 * Holds the safety screen's single SafetyUiState and keeps it in step with the repository, the
 * fall alert bus and the optional live voice engine, while turning user actions into calls on the
 * use cases and repository. At construction it starts one collector per data stream, so lists,
 * prefs, geofence and alerts flow into state without any action asking for them. Action methods
 * launch in viewModelScope, often set isBusy around a suspend call, and usually finish by
 * writing a statusMessage for the screen. The screen is expected to call clearStatusMessage and
 * clearExportedReportUri once it has consumed those one-shot values.
 */
package com.example.safetyapp.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.safetyapp.data.emergency.FallAlertBus
import com.example.safetyapp.data.voice.LiveRadioVoiceEngine
import com.example.safetyapp.domain.model.EmergencyContact
import com.example.safetyapp.domain.model.EmergencyEventType
import com.example.safetyapp.domain.model.FallSensitivity
import com.example.safetyapp.domain.model.MedicationItem
import com.example.safetyapp.domain.repository.SafetyRepository
import com.example.safetyapp.domain.usecase.ExportMedicalReportUseCase
import com.example.safetyapp.domain.usecase.ManageGeofenceUseCase
import com.example.safetyapp.domain.usecase.ManageMedicationScheduleUseCase
import com.example.safetyapp.domain.usecase.RecordCognitiveCheckUseCase
import com.example.safetyapp.domain.usecase.TriggerEmergencySOSUseCase
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * radioVoiceEngine defaults to null, and every radio and speech method reaches it through ?. so
 * without an engine those calls do nothing beyond any status text they write.
 */
class SafetyViewModel(
    private val repository: SafetyRepository,
    private val triggerEmergencySOSUseCase: TriggerEmergencySOSUseCase,
    private val manageMedicationScheduleUseCase: ManageMedicationScheduleUseCase,
    private val manageGeofenceUseCase: ManageGeofenceUseCase,
    private val recordCognitiveCheckUseCase: RecordCognitiveCheckUseCase,
    private val exportMedicalReportUseCase: ExportMedicalReportUseCase,
    private val radioVoiceEngine: LiveRadioVoiceEngine? = null
) : ViewModel() {

    /**
     * Every write goes through update, an atomic read-modify-write, so the many collectors and
     * actions changing different fields at the same time never overwrite each other's copy.
     */
    internal val _uiState = MutableStateFlow(SafetyUiState())
    val uiState: StateFlow<SafetyUiState> = _uiState.asStateFlow()

    /**
     * Countdown job started by simulateFallAlertForTesting; it is kept so cancelFallAlert and
     * confirmFallEmergencyNow can stop it before it raises its own SOS.
     */
    private var simulatedFallJob: Job? = null

    init {
        // Collection starts here so state fills as soon as the ViewModel exists; all collectors
        // end when viewModelScope is cancelled as the ViewModel is cleared.
        observeAllStreams()
    }

    private fun observeAllStreams() {
        // Each stream gets its own coroutine because collect suspends for as long as the flow
        // runs; two collects in one launch would leave the second waiting behind the first.
        viewModelScope.launch {
            repository.securityPrefs.collect(ObserveAllStreamsPrefsCollector(this@SafetyViewModel))
        }
        viewModelScope.launch {
            repository.observeContacts().collect(ObserveAllStreamsContactsCollector(this@SafetyViewModel))
        }
        viewModelScope.launch {
            repository.observeHomeGeofence().collect(ObserveAllStreamsGeofenceCollector(this@SafetyViewModel))
        }
        viewModelScope.launch {
            repository.observeLocationHistory().collect(ObserveAllStreamsLocationCollector(this@SafetyViewModel))
        }
        viewModelScope.launch {
            repository.observeMedications().collect(ObserveAllStreamsMedicationCollector(this@SafetyViewModel))
        }
        viewModelScope.launch {
            repository.observeMedicationLogs().collect(ObserveAllStreamsMedicationLogCollector(this@SafetyViewModel))
        }
        viewModelScope.launch {
            repository.observeEmergencyEvents().collect(ObserveAllStreamsEventCollector(this@SafetyViewModel))
        }
        viewModelScope.launch {
            repository.observeCognitiveChecks().collect(ObserveAllStreamsCognitiveCollector(this@SafetyViewModel))
        }

        // Escutar alertas de queda pendentes
        viewModelScope.launch {
            FallAlertBus.pendingFallAlert.collect(ObserveAllStreamsFallAlertCollector(this@SafetyViewModel))
        }

        // Observar estado do engine de voz ao vivo
        radioVoiceEngine?.let { engine ->
            viewModelScope.launch {
                ObserveAllStreamsRadioLauncher(engine, this@SafetyViewModel).run()
            }
        }
    }

    fun completeOnboarding() {
        repository.completeOnboarding()
    }

    // ---------------- GESTÃO DE EMERGÊNCIA SOS ----------------

    fun triggerSOS(
        type: EmergencyEventType = EmergencyEventType.SOS_MANUAL,
        customReason: String? = null
    ) {
        viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true) }
            // Passing initiateCall = true is what separates this path from triggerWhatsAppSOS, which
            // calls the same use case with false.
            val result = triggerEmergencySOSUseCase(
                type = type,
                reason = customReason,
                initiateCall = true
            )
            // The status is built from the result: callInitiated true gives only the call text;
            // callInitiated false with smsSentCount 2 adds the WhatsApp text; false with a count
            // of 0 adds the prompt to register a contact.
            val statusText = buildString {
                append("SOS acionado!")
                if (result.callInitiated) append(" Ligação iniciada.")
                else if (result.smsSentCount > 0) append(" WhatsApp aberto com localização GPS (sem custo).")
                // This is a separate if, not part of the else chain, so the prompt is appended
                // only when neither a call nor a message was reported.
                if (result.smsSentCount == 0 && !result.callInitiated) {
                    append(" Cadastre um contato familiar no Painel Admin para acionamento automático.")
                }
            }
            _uiState.update { it.copy(isBusy = false, statusMessage = statusText) }
        }
    }

    fun triggerWhatsAppSOS(customReason: String? = null) {
        viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true) }
            // A null customReason falls back to a fixed reason text describing a WhatsApp request
            // with GPS location.
            val reason = customReason ?: "Pedido de socorro via WhatsApp com localização GPS"
            val result = triggerEmergencySOSUseCase(
                type = EmergencyEventType.SOS_MANUAL,
                reason = reason,
                initiateCall = false
            )
            // Success is judged only by smsSentCount; callInitiated is not read on this path.
            val statusText = if (result.smsSentCount > 0) {
                "WhatsApp aberto com sua localização GPS (sem custo de operadora)!"
            } else {
                "Cadastre um contato familiar na aba Família para enviar o SOS no WhatsApp."
            }
            _uiState.update { it.copy(isBusy = false, statusMessage = statusText) }
        }
    }

    fun handleVoiceCommand(spokenText: String) {
        // Matching compares whole words of the text lowercased with Locale.ROOT, so a keyword
        // anywhere in the phrase counts, but not as part of another word ("caixa" holds "cai").
        // Accents are not stripped, which is why both accented and unaccented spellings are listed.
        // Example: "Preciso de AJUDA" becomes "preciso de ajuda", holds the word "ajuda" and raises
        // SOS_VOICE with the original text quoted in the reason.
        val lowerText = spokenText.lowercase(Locale.ROOT)
        val sosKeywords = listOf("socorro", "ajuda", "emergência", "emergencia", "sos", "caí", "cai", "medico", "médico")
        val spokenWords = lowerText.split(Regex("[^\\p{L}]+"))
        val isEmergency = sosKeywords.any { it in spokenWords }
        
        if (isEmergency) {
            triggerSOS(
                type = EmergencyEventType.SOS_VOICE,
                customReason = "SOS por comando de voz: \"$spokenText\""
            )
        } else {
            // Speech without a keyword only updates the status with a hint; nothing is recorded.
            _uiState.update { it.copy(statusMessage = "Comando reconhecido: \"$spokenText\". Diga \"Socorro\" ou \"Ajuda\" para acionar o SOS.") }
        }
    }

    fun cancelFallAlert() {
        // The simulated countdown is stopped first so it cannot raise an SOS after the user
        // cancelled; the bus alert is cleared as well, so real and simulated pending alerts both
        // end here.
        simulatedFallJob?.cancel()
        simulatedFallJob = null
        FallAlertBus.cancelAlert()
        _uiState.update {
            it.copy(
                statusMessage = "Alerta de queda cancelado. Que bom que você está bem!"
            )
        }
    }

    fun confirmFallEmergencyNow() {
        // Cancelling the countdown before triggerSOS prevents a second FALL_DETECTED SOS from
        // firing when the simulated timer would have reached zero.
        simulatedFallJob?.cancel()
        simulatedFallJob = null
        FallAlertBus.cancelAlert()
        triggerSOS(
            type = EmergencyEventType.FALL_DETECTED,
            customReason = "Queda confirmada manualmente pelo usuário"
        )
    }

    fun simulateFallAlertForTesting() {
        // Any earlier simulation is cancelled so only one countdown runs at a time.
        simulatedFallJob?.cancel()
        val fakeTime = System.currentTimeMillis()
        simulatedFallJob = viewModelScope.launch {
            FallAlertBus.triggerAlert(fakeTime)
            SimulateFallAlertCountdown(fakeTime, this@SafetyViewModel).run()
        }
    }

    // ---------------- CERCAS VIRTUAIS (GEOFENCING) ----------------

    fun setHomeGeofenceFromCurrentLocation(radiusMeters: Float) {
        viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true) }
            // On success the radius shown is truncated by toInt, so 150.7 appears as "150m". On
            // failure the error's message is shown, or a fixed fallback when it is null.
            val result = manageGeofenceUseCase.setFromCurrentLocation(radiusMeters)
            result.fold(
                onSuccess = { fence ->
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            statusMessage = "Cerca virtual 'Casa' ativa (${fence.radiusMeters.toInt()}m)!"
                        )
                    }
                },
                onFailure = { error ->
                    _uiState.update { it.copy(isBusy = false, statusMessage = error.message ?: "Erro ao configurar cerca virtual.") }
                }
            )
        }
    }

    fun toggleGeofenceActive(active: Boolean) {
        // Without a stored fence there is nothing to toggle, so the call is ignored and no message
        // is shown.
        val currentFence = _uiState.value.homeGeofence ?: return
        viewModelScope.launch {
            // The fence is read from state before launching, and its label, coordinates and radius
            // are sent back unchanged, so only the active flag differs.
            val result = manageGeofenceUseCase.updateManual(
                label = currentFence.label,
                latitude = currentFence.latitude,
                longitude = currentFence.longitude,
                radiusMeters = currentFence.radiusMeters,
                isActive = active
            )
            result.fold(
                onSuccess = {
                    _uiState.update {
                        it.copy(
                            statusMessage = if (active) "Cerca virtual ativada." else "Cerca virtual pausada."
                        )
                    }
                },
                onFailure = { error ->
                    _uiState.update { it.copy(statusMessage = error.message ?: "Não foi possível alterar a cerca virtual.") }
                }
            )
        }
    }

    fun refreshLocationNow() {
        viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true) }
            // A null point means no location was obtained; the status text is the only signal, and
            // loading is cleared either way.
            val point = repository.recordCurrentLocationSnapshot()
            _uiState.update {
                it.copy(
                    isBusy = false,
                    statusMessage = if (point != null) {
                        "Localização atualizada: ${point.addressHint}"
                    } else {
                        "Não foi possível obter a localização atual. Verifique o GPS e as permissões."
                    }
                )
            }
        }
    }

    // ---------------- GESTÃO DE MEDICAMENTOS ----------------

    fun addMedication(name: String, dosage: String, hour: Int, minute: Int) {
        // Blank names are dropped silently; dosage, hour and minute are passed on without range
        // checks here.
        if (name.isBlank()) return
        viewModelScope.launch {
            manageMedicationScheduleUseCase.addOrUpdate(name, dosage, hour, minute)
            // The time is zero-padded, e.g. hour 8 and minute 5 show as "08:05"; String.format
            // uses the default locale.
            _uiState.update { it.copy(statusMessage = "Medicação '$name' agendada para ${String.format("%02d:%02d", hour, minute)}.") }
        }
    }

    fun deleteMedication(item: MedicationItem) {
        viewModelScope.launch {
            // The message is written once the use case returns, whatever it did with the item.
            manageMedicationScheduleUseCase.remove(item)
            _uiState.update { it.copy(statusMessage = "Medicação removida.") }
        }
    }

    fun confirmMedicationTaken(medicationId: Long) {
        viewModelScope.launch {
            manageMedicationScheduleUseCase.confirmTaken(medicationId)
            _uiState.update { it.copy(statusMessage = "Medicação confirmada com sucesso!") }
        }
    }

    // ---------------- GESTÃO COGNITIVA ----------------

    fun submitCognitiveCheck(score: Int, maxScore: Int, summary: String) {
        viewModelScope.launch {
            // The score pair is shown as given, e.g. 7 and 10 read "7/10"; no range check is made
            // here.
            recordCognitiveCheckUseCase(score, maxScore, summary)
            _uiState.update { it.copy(statusMessage = "Verificação cognitiva registrada: $score/$maxScore.") }
        }
    }

    // ---------------- GESTÃO DE CONTATOS E EVENTOS ----------------

    fun addEmergencyContact(name: String, phone: String, isPrimary: Boolean, isAdmin: Boolean) {
        // Both name and phone must be non-blank or nothing is saved; the contact's remaining
        // fields take EmergencyContact's defaults.
        if (name.isBlank() || phone.isBlank()) return
        viewModelScope.launch {
            repository.saveContact(
                EmergencyContact(
                    name = name,
                    phone = phone,
                    isPrimary = isPrimary,
                    isAdmin = isAdmin
                )
            )
            _uiState.update { it.copy(statusMessage = "Contato familiar '$name' salvo.") }
        }
    }

    fun deleteEmergencyContact(contact: EmergencyContact) {
        viewModelScope.launch {
            repository.deleteContact(contact)
            _uiState.update { it.copy(statusMessage = "Contato removido.") }
        }
    }

    fun resolveEmergencyEvent(eventId: Long) {
        viewModelScope.launch {
            // No status message is written; any change in the list reaches the screen only through
            // the events stream collected at init.
            repository.resolveEmergencyEvent(eventId)
        }
    }

    fun deleteEmergencyEvent(eventId: Long) {
        viewModelScope.launch {
            repository.deleteEmergencyEvent(eventId)
            _uiState.update { it.copy(statusMessage = "Registro removido do histórico.") }
        }
    }

    fun clearEmergencyEvents() {
        viewModelScope.launch {
            repository.clearEmergencyEvents()
            _uiState.update { it.copy(statusMessage = "Histórico de alertas e anexos limpo com sucesso!") }
        }
    }

    // ---------------- CONTROLES DE SEGURANÇA E ADMIN PIN ----------------

    fun toggleRadioListening(enable: Boolean) {
        // The status text changes even when no engine exists, because only the engine call is
        // guarded.
        radioVoiceEngine?.setRadioListening(enable)
        _uiState.update {
            it.copy(
                statusMessage = if (enable) "Canal de rádio ao vivo ativado (sem salvar arquivos)." else "Escuta do canal de rádio desativada."
            )
        }
    }

    fun startRadioTransmit(): Boolean {
        // Returns false when there is no engine, or when the engine itself returns false.
        return radioVoiceEngine?.startLiveTransmit() ?: false
    }

    fun stopRadioTransmit() {
        radioVoiceEngine?.stopLiveTransmit()
    }

    fun activateAccessCode(sixDigitCode: String): Boolean {
        // Runs synchronously on the caller's thread; the repository's Result decides both the
        // message and the returned Boolean, with a fixed fallback when the error has no message.
        val result = repository.activateAccessCode(sixDigitCode)
        return result.fold(
            onSuccess = { message ->
                _uiState.update { it.copy(statusMessage = message) }
                true
            },
            onFailure = { error ->
                _uiState.update { it.copy(statusMessage = error.message ?: "Senha de 6 dígitos inválida.") }
                false
            }
        )
    }

    fun logoutAccessLicense() {
        // Radio listening and live transmit are stopped before the licence session ends, and the
        // admin panel is relocked in state.
        radioVoiceEngine?.setRadioListening(false)
        radioVoiceEngine?.stopLiveTransmit()
        repository.logoutAccessLicense()
        _uiState.update { it.copy(isAdminUnlocked = false, statusMessage = "Sessão de licença encerrada.") }
    }

    fun speakReassuranceNow(message: String) {
        // queued is false both when there is no engine and when the engine declines, and the same
        // retry message covers both cases.
        val queued = radioVoiceEngine?.speakReassuranceNow(message) ?: false
        _uiState.update {
            it.copy(
                statusMessage = if (queued) "Voz tranquilizadora emitida ao vivo no alto-falante." else "Sintetizador de voz preparando áudio — tente novamente em 1 segundo."
            )
        }
    }

    fun stopReassuranceSpeech() {
        radioVoiceEngine?.stopSpeaking()
    }

    fun openUrgentLiveVoiceChannel() {
        // The name comes from whatever securityPrefs the state holds at this moment. The
        // greeting's result is ignored, so the SOS proceeds even if nothing is spoken.
        val currentName = _uiState.value.securityPrefs.patientName
        radioVoiceEngine?.speakReassuranceNow(
            "Olá $currentName, está tudo bem. Estou abrindo agora o canal de voz de urgência com seu familiar responsável. Respire fundo e aguarde na linha."
        )
        triggerSOS(
            type = EmergencyEventType.RADIO_URGENT,
            customReason = "Canal de voz de urgência ao vivo iniciado entre responsável e monitorado"
        )
    }

    fun unlockAdminWithPin(pin: String): Boolean {
        // isAdminUnlocked lives only in uiState: it is set here and by unlockAdminWithBiometric, and
        // cleared by lockAdminPanel and logoutAccessLicense.
        val valid = repository.verifyAdminPin(pin)
        if (valid) {
            _uiState.update { it.copy(isAdminUnlocked = true, statusMessage = "Painel familiar desbloqueado.") }
        } else {
            _uiState.update { it.copy(statusMessage = "PIN incorreto.") }
        }
        return valid
    }

    fun unlockAdminWithBiometric() {
        _uiState.update { it.copy(isAdminUnlocked = true, statusMessage = "Autenticado por biometria.") }
    }

    fun lockAdminPanel() {
        _uiState.update { it.copy(isAdminUnlocked = false) }
    }

    fun updatePatientName(name: String) {
        repository.updatePatientName(name)
        _uiState.update { it.copy(statusMessage = "Nome do usuário atualizado.") }
    }

    fun updateAdminPin(newPin: String) {
        // Only length is checked, so "123" is rejected with a message while "1234" is stored.
        if (newPin.length < 4) {
            _uiState.update { it.copy(statusMessage = "O PIN deve ter pelo menos 4 dígitos.") }
            return
        }
        repository.updateAdminPin(newPin)
        _uiState.update { it.copy(statusMessage = "PIN administrativo atualizado com segurança.") }
    }

    fun setBiometricEnabled(enabled: Boolean) {
        // This setter and the ones below write to the repository and, apart from sensitivity and
        // WhatsApp mode, show no message; any visible change comes only through the securityPrefs
        // collector.
        repository.setBiometricEnabled(enabled)
    }

    fun setScreenPinningEnabled(enabled: Boolean) {
        repository.setScreenPinningEnabled(enabled)
    }

    fun setFallDetectionEnabled(enabled: Boolean) {
        repository.setFallDetectionEnabled(enabled)
    }

    fun setFallSensitivity(sensitivity: FallSensitivity) {
        repository.setFallSensitivity(sensitivity)
        // sensitivity.label is inserted into the message as it stands.
        _uiState.update { it.copy(statusMessage = "Sensibilidade de queda ajustada para: ${sensitivity.label}") }
    }

    fun setWhatsAppOnlySos(enabled: Boolean) {
        repository.setWhatsAppOnlySos(enabled)
        _uiState.update { it.copy(statusMessage = if (enabled) "Modo Somente WhatsApp ativado (sem custo de ligação de operadora)." else "Modo Ligação + WhatsApp ativado.") }
    }

    // ---------------- RELATÓRIO MÉDICO PDF ----------------

    fun exportMedicalReport() {
        viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true) }
            // runCatching turns any exception from the use case into the failure branch, so
            // isBusy is cleared on both paths.
            val result = runCatching { exportMedicalReportUseCase() }
            result.onSuccess { uri ->
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        statusMessage = "Relatório médico PDF gerado com sucesso!",
                        exportedReportUri = uri
                    )
                }
            }.onFailure { e ->
                _uiState.update { it.copy(isBusy = false, statusMessage = "Erro ao gerar relatório: ${e.message}") }
            }
        }
    }

    fun clearExportedReportUri() {
        _uiState.update { it.copy(exportedReportUri = null) }
    }

    fun clearStatusMessage() {
        // Like the report URI, the status is a one-shot value; until it is cleared the same text
        // stays in state.
        _uiState.update { it.copy(statusMessage = null) }
    }
}
