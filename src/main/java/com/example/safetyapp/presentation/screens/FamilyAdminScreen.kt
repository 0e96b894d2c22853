/*
 * Renders the family administration panel behind a PIN or biometric gate. While the shared ui
 * state reports the panel as locked, only the gate is drawn. Once unlocked, a single lazy list
 * stacks section composables, each given the part of the state and the callbacks it needs. Form
 * text such as the patient name, the new PIN and the contact being added lives in local remembered
 * state and reaches the callbacks only on save or add. Every persisted value comes back in through
 * uiState, and a confirmation dialog sits between the clear-all request and onClearAllEvents.
 */
package com.example.safetyapp.presentation.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.safetyapp.domain.model.EmergencyContact
import com.example.safetyapp.domain.model.EmergencyEvent
import com.example.safetyapp.domain.model.FallSensitivity
import com.example.safetyapp.presentation.ui.components.AnunciaCertoFooter
import com.example.safetyapp.presentation.ui.components.Button3D
import com.example.safetyapp.presentation.ui.components.Card3D
import com.example.safetyapp.presentation.ui.components.OrbIcon3D
import com.example.safetyapp.presentation.ui.theme.TrustBlue
import com.example.safetyapp.presentation.ui.theme.TrustBlueDeep
import com.example.safetyapp.presentation.ui.theme.TrustBlueLight
import com.example.safetyapp.presentation.viewmodel.SafetyUiState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no persisted data itself: every change is reported through a callback, and the screen
 * redraws when the caller supplies a new uiState. Unlock state, preferences, contacts and events
 * are all read from that object.
 */
@Composable
fun FamilyAdminScreen(
    uiState: SafetyUiState,
    onUnlockWithPin: (String) -> Unit,
    onRequestBiometricAuth: () -> Unit,
    onLockPanel: () -> Unit,
    onUpdatePatientName: (String) -> Unit,
    onUpdateAdminPin: (String) -> Unit,
    onToggleBiometric: (Boolean) -> Unit,
    onToggleScreenPinning: (Boolean) -> Unit,
    onToggleFallDetection: (Boolean) -> Unit,
    onSelectFallSensitivity: (FallSensitivity) -> Unit,
    onToggleWhatsAppOnlySos: (Boolean) -> Unit,
    onAddContact: (String, String, Boolean, Boolean) -> Unit,
    onDeleteContact: (EmergencyContact) -> Unit,
    onExportMedicalReport: () -> Unit,
    onOpenManualHelp: () -> Unit,
    onSimulateFallTest: () -> Unit,
    onResolveEvent: (Long) -> Unit,
    onDeleteEvent: (Long) -> Unit,
    onClearAllEvents: () -> Unit,
    onLogoutLicense: () -> Unit
) {
    // Because of the early return, none of the remembered drafts below exist while the panel is
    // locked. Locking the panel therefore removes them from composition, and after the next unlock
    // they start fresh.
    if (!uiState.isAdminUnlocked) {
        AdminLockGate(
            isDefaultPin = uiState.securityPrefs.isDefaultPin,
            biometricEnabled = uiState.securityPrefs.biometricEnabled,
            onUnlockWithPin = onUnlockWithPin,
            onRequestBiometricAuth = onRequestBiometricAuth
        )
        return
    }

    // Keyed on the stored name, so whenever the persisted name changes, for example after
    // onUpdatePatientName takes effect, the draft is reset to it. Until then, typed but unsaved
    // edits survive recomposition.
    val patientName = remember(uiState.securityPrefs.patientName) {
        mutableStateOf(uiState.securityPrefs.patientName)
    }
    val newAdminPin = remember { mutableStateOf("") }
    val contactName = remember { mutableStateOf("") }
    val contactPhone = remember { mutableStateOf("") }
    val contactIsPrimary = remember { mutableStateOf(false) }
    var showClearEventsDialog by remember { mutableStateOf(false) }
    // Built once and shared by every event card. The pattern yields day, month and 24-hour time
    // without a year, so an event at 14:07 on 5 March shows as "05/03 14:07".
    val dateFormat = remember { SimpleDateFormat("dd/MM HH:mm", Locale("pt", "BR")) }

    // The dialog only flips a local flag until the user confirms. It closes before
    // onClearAllEvents runs, so it never shows again over the emptied list.
    if (showClearEventsDialog) {
        AlertDialog(
            onDismissRequest = { showClearEventsDialog = false },
            title = { ClearEventsTitle() },
            text = { ClearEventsMessage() },
            confirmButton = {
                Button(
                    onClick = {
                        showClearEventsDialog = false
                        onClearAllEvents()
                    }
                ) { ClearAllButtonText() }
            },
            dismissButton = {
                TextButton(onClick = { showClearEventsDialog = false }) { CancelButtonText() }
            }
        )
    }

    // Each section is its own item, so the list composes only the sections currently in view, and
    // events scroll together with the settings above them.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            PanelHeaderSection(onLockPanel)
        }

        item {
            StatusSection(uiState, onExportMedicalReport)
        }

        item {
            SafetySettingsSection(
                uiState = uiState,
                onToggleFallDetection = onToggleFallDetection,
                onToggleWhatsAppOnlySos = onToggleWhatsAppOnlySos,
                onToggleScreenPinning = onToggleScreenPinning,
                onToggleBiometric = onToggleBiometric,
                onOpenManualHelp = onOpenManualHelp,
                onSimulateFallTest = onSimulateFallTest,
                onSelectFallSensitivity = onSelectFallSensitivity
            )
        }

        item {
            LicenseSection(uiState, onLogoutLicense)
        }

        // The saved PIN draft is cleared right after it is handed off, so the new PIN does not
        // stay in the field. The patient name stays, because its remember key refreshes it from
        // the stored value.
        item {
            FamilyAdminItemContent(
                patientName = patientName,
                onUpdatePatientName = onUpdatePatientName,
                onUpdateAdminPin = onUpdateAdminPin,
                newPin = newAdminPin
            )
        }

        item {
            Card3D(modifier = Modifier.fillMaxWidth()) {
                FamilyAdminCardContent(onAddContact, uiState, contactName, contactPhone, contactIsPrimary, onDeleteContact)(this)
            }
        }

        item {
            EventsHeaderSection(uiState, onRequestClearEvents = { showClearEventsDialog = true })
        }

        // An empty list gets a single placeholder item instead of zero rows, so the events header
        // never stands alone.
        if (uiState.emergencyEvents.isEmpty()) {
            item { NoEventsItem() }
        } else {
            // Keying rows by event id keeps each card's composition tied to its event when others
            // are resolved or deleted, rather than to its position in the list.
            items(uiState.emergencyEvents, key = { it.id }) { event ->
                EmergencyEventCard(event, dateFormat, onResolveEvent, onDeleteEvent)
            }
        }

        item {
            FooterSection()
        }
    }
}

/**
 * A standalone unlock screen. It only collects a PIN and forwards it or a biometric request;
 * whether unlocking succeeds is decided elsewhere and arrives as uiState.isAdminUnlocked.
 */
@Composable
private fun AdminLockGate(
    isDefaultPin: Boolean,
    biometricEnabled: Boolean,
    onUnlockWithPin: (String) -> Unit,
    onRequestBiometricAuth: () -> Unit
) {
    // Local to the gate and cleared after every attempt, so a rejected PIN is never left in the
    // field.
    var pin by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        OrbIcon3D(
            icon = Icons.Default.Lock,
            baseColor = TrustBlueLight,
            midTone = TrustBlueDeep,
            size = 72.dp,
            iconSize = 36.dp
        )
        Spacer(Modifier.height(14.dp))
        Text("Acesso Restrito aos Familiares", style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
        Spacer(Modifier.height(8.dp))
        // The prompt depends on whether the stored PIN is still the initial one, nudging the
        // family to change it after the first entry.
        Text(
            if (isDefaultPin) "Digite o PIN administrativo (PIN inicial padrão: 1234 — altere após entrar)." else "Autentique-se para gerenciar contatos, sensibilidade de queda, alertas e licenças.",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(18.dp))

        // Non-digits are dropped before the length cap, so pasting "12a34567890" leaves
        // "12345678". The field can therefore hold at most 8 digits.
        OutlinedTextField(
            value = pin,
            onValueChange = { pin = it.filter(Char::isDigit).take(8) },
            modifier = Modifier.fillMaxWidth(),
            label = { PinLabel() },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            shape = RoundedCornerShape(14.dp)
        )

        Spacer(Modifier.height(14.dp))
        // Enabled only from 4 digits, so accepted entries run from 4 to 8 digits. The field is
        // cleared as soon as the PIN is submitted, whatever the outcome.
        Button3D(
            text = "Desbloquear com PIN",
            onClick = {
                onUnlockWithPin(pin)
                pin = ""
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = pin.length >= 4,
            baseColor = TrustBlueLight,
            midTone = TrustBlue,
            shadowColor = TrustBlueDeep,
            height = 54.dp
        )

        // The biometric option appears only when the stored preference enables it; the PIN path is
        // always shown.
        if (biometricEnabled) {
            Spacer(Modifier.height(12.dp))
            OutlinedButton(
                onClick = onRequestBiometricAuth,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(16.dp)
            ) { BiometricButtonText() }
        }
    }
}

/**
 * A stateless row. The switch shows whatever checked the caller passes and reports taps without
 * changing itself. The label's weight makes it take the remaining width, so long labels wrap
 * instead of pushing the switch off the row.
 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Title row of the unlocked panel; the lock button hands control back to the caller, which
 * relocks the panel through uiState.isAdminUnlocked.
 */
@Composable
private fun PanelHeaderSection(onLockPanel: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "Painel da Família",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
        )
        OutlinedButton(onClick = onLockPanel, shape = RoundedCornerShape(14.dp)) {
            Icon(Icons.Default.Lock, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("Bloquear")
        }
    }
}

/**
 * Summary of what the panel watches over, with the medical report export. The button stays
 * disabled while uiState.isBusy is true, so a second export cannot start during the first.
 */
@Composable
private fun StatusSection(uiState: SafetyUiState, onExportMedicalReport: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Situação Atual", style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
            Text("Paciente: ${uiState.securityPrefs.patientName}", style = MaterialTheme.typography.bodyLarge)
            Text("Contatos cadastrados: ${uiState.contacts.size}", style = MaterialTheme.typography.bodyMedium)
            Text("Alertas não resolvidos: ${uiState.emergencyEvents.count { !it.resolved }}", style = MaterialTheme.typography.bodyMedium)
            Text(
                if (uiState.securityPrefs.fallDetectionEnabled) "Detecção de queda: ativa" else "Detecção de queda: desligada",
                style = MaterialTheme.typography.bodyMedium
            )
            Button(
                onClick = onExportMedicalReport,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                enabled = !uiState.isBusy,
                shape = RoundedCornerShape(16.dp)
            ) { Text("Exportar Relatório Médico (PDF)") }
        }
    }
}

/**
 * Every switch shows the stored preference and only reports taps; the sensitivity choices list
 * each FallSensitivity with its label and description.
 */
@Composable
private fun SafetySettingsSection(
    uiState: SafetyUiState,
    onToggleFallDetection: (Boolean) -> Unit,
    onToggleWhatsAppOnlySos: (Boolean) -> Unit,
    onToggleScreenPinning: (Boolean) -> Unit,
    onToggleBiometric: (Boolean) -> Unit,
    onOpenManualHelp: () -> Unit,
    onSimulateFallTest: () -> Unit,
    onSelectFallSensitivity: (FallSensitivity) -> Unit
) {
    val prefs = uiState.securityPrefs
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Configurações de Segurança", style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
            ToggleRow("Detecção automática de queda", prefs.fallDetectionEnabled, onToggleFallDetection)
            ToggleRow("SOS somente pelo WhatsApp (sem ligação)", prefs.whatsAppOnlySos, onToggleWhatsAppOnlySos)
            ToggleRow("Fixar tela (Screen Pinning)", prefs.screenPinningEnabled, onToggleScreenPinning)
            ToggleRow("Desbloqueio do painel por biometria", prefs.biometricEnabled, onToggleBiometric)

            Text("Sensibilidade da detecção de queda", style = MaterialTheme.typography.titleMedium)
            FallSensitivity.entries.forEach { sensitivity ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = prefs.fallSensitivity == sensitivity,
                        onClick = { onSelectFallSensitivity(sensitivity) }
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(sensitivity.label, style = MaterialTheme.typography.bodyLarge)
                        Text(
                            sensitivity.description,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            OutlinedButton(
                onClick = onSimulateFallTest,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(16.dp)
            ) { Text("Simular Queda (Teste)") }
            OutlinedButton(
                onClick = onOpenManualHelp,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(16.dp)
            ) { Text("Abrir Manual de Ajuda") }
        }
    }
}

/**
 * Shows the saved licence only in its masked form, next to the device ID, and offers the logout
 * that returns the app to the licence gate.
 */
@Composable
private fun LicenseSection(uiState: SafetyUiState, onLogoutLicense: () -> Unit) {
    val prefs = uiState.securityPrefs
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Licença de Acesso", style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
            Text("ID do aparelho: ${prefs.deviceId}", style = MaterialTheme.typography.bodyMedium)
            if (prefs.licenseLabel.isNotBlank()) {
                Text(prefs.licenseLabel, style = MaterialTheme.typography.bodyMedium)
            }
            Text("Licença: ${prefs.licenseKeyMasked}", style = MaterialTheme.typography.bodyMedium)
            OutlinedButton(
                onClick = onLogoutLicense,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(16.dp)
            ) { Text("Sair da Licença (Logout)") }
        }
    }
}

/**
 * Title of the emergency history. Clear-all only asks the caller to show the confirmation dialog
 * and is disabled while there is nothing to clear.
 */
@Composable
private fun EventsHeaderSection(uiState: SafetyUiState, onRequestClearEvents: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "Histórico de Emergências (${uiState.emergencyEvents.size})",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
        )
        TextButton(onClick = onRequestClearEvents, enabled = uiState.emergencyEvents.isNotEmpty()) {
            ClearAllButtonText()
        }
    }
}

@Composable
private fun NoEventsItem() {
    Text(
        "Nenhum evento de emergência registrado.",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * One event: unresolved ones are tinted with the error container and offer "resolve"; both
 * actions pass only the event id.
 */
@Composable
private fun EmergencyEventCard(
    event: EmergencyEvent,
    dateFormat: SimpleDateFormat,
    onResolveEvent: (Long) -> Unit,
    onDeleteEvent: (Long) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (event.resolved) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.errorContainer
        )
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "${event.type.name} • ${dateFormat.format(Date(event.timestampMillis))}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                )
                IconButton(onClick = { onDeleteEvent(event.id) }) {
                    Icon(Icons.Default.Delete, contentDescription = "Excluir evento")
                }
            }
            Text(event.details, style = MaterialTheme.typography.bodyMedium)
            if (event.latitude != null && event.longitude != null) {
                Text("GPS: ${event.latitude}, ${event.longitude}", style = MaterialTheme.typography.bodySmall)
            }
            if (event.resolved) {
                Text("Resolvido", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                Button(onClick = { onResolveEvent(event.id) }, shape = RoundedCornerShape(14.dp)) {
                    Text("Marcar como Resolvido")
                }
            }
        }
    }
}

@Composable
private fun FooterSection() {
    AnunciaCertoFooter()
}

@Composable
private fun ClearEventsTitle() {
    Text("Limpar histórico de emergências?")
}

@Composable
private fun ClearEventsMessage() {
    Text("Todos os eventos registrados e os relatórios exportados serão apagados. Esta ação não pode ser desfeita.")
}

@Composable
private fun ClearAllButtonText() {
    Text("Limpar Tudo")
}

@Composable
private fun CancelButtonText() {
    Text("Cancelar")
}

@Composable
private fun PinLabel() {
    Text("PIN administrativo")
}

@Composable
private fun BiometricButtonText() {
    Text("Desbloquear com Biometria")
}
