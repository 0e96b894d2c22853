/*
 * Renders the medication screen from a SafetyUiState snapshot: a form that adds a medication with
 * its name, dose and daily time, the list of active medications (each drawn by MedicationContent,
 * with "Já Tomei" and delete), and the dose log (each line drawn by MedicationLogContent). The form
 * text lives in local remembered state and reaches the caller only through onAdd.
 */
package com.example.safetyapp.presentation.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.safetyapp.domain.model.MedicationItem
import com.example.safetyapp.presentation.viewmodel.SafetyUiState
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * onAdd receives name, dose, hour and minute; onTaken receives the medication id. Lists are read
 * from uiState.medications and uiState.medicationLogs, so they change once the caller publishes
 * a new state.
 */
@Composable
fun MedicationScreen(
    uiState: SafetyUiState,
    onAdd: (String, String, Int, Int) -> Unit,
    onDelete: (MedicationItem) -> Unit,
    onTaken: (Long) -> Unit
) {
    // The three form fields are kept with remember, not rememberSaveable, so typed text survives
    // recomposition but is lost if the screen leaves composition or the activity is recreated.
    var name by remember { mutableStateOf("") }
    var dose by remember { mutableStateOf("") }
    var time by remember { mutableStateOf("") }
    // "08:30" gives hour 8 and minute 30; anything that is not a valid HH:MM time gives null and
    // keeps the add button disabled.
    val parts = time.split(":")
    // The hour has no length check, so "8:30" is accepted as hour 8. The parts.size == 2 test
    // rejects extra colons: "08:30:" splits into three parts and gives null.
    val hour = parts.getOrNull(0)?.toIntOrNull()?.takeIf { parts.size == 2 && it in 0..23 }
    // The length check runs before toIntOrNull, so "12:5" gives null even though 5 is a valid
    // minute; only two-digit minutes from 00 to 59 pass.
    val minute = parts.getOrNull(1)?.takeIf { it.length == 2 }?.toIntOrNull()?.takeIf { it in 0..59 }
    // It is remembered so one formatter serves every recomposition; the pattern has no year, so a
    // log line reads like "05/03 08:30".
    val dateFormat = remember { SimpleDateFormat("dd/MM HH:mm", Locale("pt", "BR")) }
    // Both lists are read from the snapshot on each composition, so a new uiState redraws the
    // lists below.
    val medications = uiState.medications
    val logs = uiState.medicationLogs

    // The items run in a fixed order: title, form card, active-medications heading, medications or
    // an empty message, log heading, logs or an empty message.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Text("Meus Remédios", style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
        }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Adicionar Remédio", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nome do remédio") },
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp)
                    )
                    OutlinedTextField(
                        value = dose,
                        onValueChange = { dose = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Dose (ex: 1 comprimido)") },
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp)
                    )
                    // Only digits and colons are kept, and at most five characters, the length of
                    // "HH:MM". A pasted "08h30" becomes "0830", which has no colon, so hour is
                    // null and the save button stays disabled.
                    OutlinedTextField(
                        value = time,
                        onValueChange = { time = it.filter { c -> c.isDigit() || c == ':' }.take(5) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Horário (HH:MM)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp)
                    )
                    // The form is cleared only after the values are handed to onAdd.
                    Button(
                        onClick = {
                            if (hour != null && minute != null) {
                                // Only name and dose are trimmed. Dose may be blank, because the
                                // enabled check looks only at the name and the time.
                                onAdd(name.trim(), dose.trim(), hour, minute)
                                name = ""
                                dose = ""
                                time = ""
                            }
                        },
                        enabled = name.isNotBlank() && hour != null && minute != null,
                        modifier = Modifier.fillMaxWidth().height(54.dp),
                        shape = RoundedCornerShape(16.dp)
                    ) { Text("Salvar Remédio e Alarme") }
                }
            }
        }

        item {
            Text("Remédios ativos", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
        }
        if (medications.isEmpty()) {
            item {
                Text("Nenhum remédio cadastrado ainda.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // Each medication card gets the whole list and its index. The taken callback is
            // narrowed here so that onTaken receives only the id of the confirmed medication.
            items(
                count = medications.size,
                key = MedicationKey({ it.id }, medications),
                contentType = MedicationContentType(MedicationContentTypeDefault, medications)
            ) { index ->
                MedicationContent(medications, { onTaken(it.id) }, uiState, onDelete)(this, index)
            }
        }

        item {
            Text("Histórico de doses", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
        }
        if (logs.isEmpty()) {
            item {
                Text("Nenhum registro de dose ainda.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // Lazy list keys must be unique across the whole LazyColumn, and the "log-" prefix
            // keeps a log key apart from a bare id: log 5 gets "log-5". Every log returns a null
            // content type.
            items(
                count = logs.size,
                key = MedicationLogKey({ "log-${it.id}" }, logs),
                contentType = MedicationLogContentType({ null }, logs)
            ) { index ->
                MedicationLogContent(logs, dateFormat)(this, index)
            }
        }
    }
}

/**
 * The body of one medication card: name, dose, time and status, with "Já Tomei" and delete.
 * Both buttons stay disabled while uiState.isBusy is true.
 */
internal fun MedicationCardContent(
    onConfirmTaken: (MedicationItem) -> Unit,
    med: MedicationItem,
    uiState: SafetyUiState,
    onDeleteMedication: (MedicationItem) -> Unit,
    statusLabel: String
): @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The weight(1f) on the text column makes it take the width left over, so the delete icon
        // stays at the right edge even when the name is long.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("${med.name} (${med.dosage})", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                // %02d pads both parts to two digits, so hour 8 and minute 5 show as "08:05".
                Text("Horário: ${"%02d:%02d".format(med.hour, med.minute)}", style = MaterialTheme.typography.bodyMedium)
                // The status text is worked out by the caller and shown as given.
                Text(statusLabel, style = MaterialTheme.typography.bodySmall)
            }
            // Delete passes the whole MedicationItem, while the confirm button below also passes
            // the item; MedicationScreen reduces that to its id.
            IconButton(onClick = { onDeleteMedication(med) }, enabled = !uiState.isBusy) {
                Icon(Icons.Default.Delete, contentDescription = "Excluir remédio")
            }
        }
        Button(
            onClick = { onConfirmTaken(med) },
            enabled = !uiState.isBusy,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            // The icon has no description of its own because the "Já Tomei" text next to it
            // already labels the button.
            Icon(Icons.Default.CheckCircle, contentDescription = null)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Já Tomei")
        }
    }
}
