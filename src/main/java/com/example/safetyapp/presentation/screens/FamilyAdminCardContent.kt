/*
 * Renders two rows of a settings card: one edits a patient name and hands it to a save callback,
 * the other takes a masked numeric PIN and hands it to an update callback. Both text fields read
 * and write MutableState owned by the caller, so typed text survives recomposition and the caller
 * sees every keystroke.
 */
package com.example.safetyapp.presentation.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.example.safetyapp.domain.model.EmergencyContact
import com.example.safetyapp.presentation.ui.components.Button3D
import com.example.safetyapp.presentation.ui.theme.SafeGreen
import com.example.safetyapp.presentation.ui.theme.SafeGreenBright
import com.example.safetyapp.presentation.ui.theme.SafeGreenDeep
import com.example.safetyapp.presentation.viewmodel.SafetyUiState

/**
 * The caller owns both states, so this composable keeps no state of its own.
 */
@Composable
internal fun ColumnScope.FamilyAdminCardContent(
    patientName: MutableState<String>,
    onUpdatePatientName: (String) -> Unit,
    onUpdateAdminPin: (String) -> Unit,
    newPin: MutableState<String>,
) {
    Text(
        text = "Perfil e Senha Administrativa",
        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each keystroke goes straight into patientName, before Save is pressed; weight(1f) gives
        // the field the width the button leaves.
        OutlinedTextField(
            value = patientName.value,
            onValueChange = { patientName.value = it },
            modifier = Modifier.weight(1f),
            label = { Text("Nome do paciente") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
        // Sends the current text as it is, even empty or blank, and does not clear the field.
        Button(
            onClick = {
                onUpdatePatientName(
                    patientName.value,
                )
            },
            content = { Text("Salvar") },
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Pasting "12a3456789" leaves "12345678": non-digits are dropped first, then the rest is
        // cut to eight.
        OutlinedTextField(
            value = newPin.value,
            onValueChange = {
                // Keep only digits, at most 8 of them
                newPin.value = it.filter { c -> c.isDigit() }.take(8)
            },
            modifier = Modifier.weight(1f),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            label = { Text("Nova senha") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
        // The callback gets the PIN before the field is reset, and the reset disables the button
        // again; it is enabled only from four digits, so "123" cannot be sent.
        Button(
            onClick = {
                onUpdateAdminPin(newPin.value)
                newPin.value = ""
            },
            enabled = newPin.value.length >= 4,
            content = { Text("Atualizar senha") },
        )
    }
}

/*
 * Renders an emergency family contacts section made of a name field, a phone field, a
 * primary-contact checkbox, an add button and a list of saved contacts with delete buttons. The
 * form text and checkbox values live in MutableState holders owned by the caller, and reading them
 * during composition makes the section recompose when they change. Adding and deleting go out
 * through callbacks. The list comes only from uiState, so changes appear here once the caller's
 * state is updated.
 */
/**
 * Because the caller owns the three MutableState holders, form input lasts exactly as long as the
 * caller keeps those holders.
 */
internal class FamilyAdminCardContent(
    private val onAddContact: (String, String, Boolean, Boolean) -> Unit,
    private val uiState: SafetyUiState,
    private val contactName: MutableState<String>,
    private val contactPhone: MutableState<String>,
    private val contactIsPrimary: MutableState<Boolean>,
    private val onDeleteContact: (EmergencyContact) -> Unit,
) {
    /**
     * Emits its children straight into the caller's layout and must be invoked from inside a
     * composable.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text("Contatos Familiares de Emergência", style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
        // Each keystroke is written back to contactName, and that write is what makes the typed
        // text appear.
        OutlinedTextField(
            value = contactName.value,
            onValueChange = { contactName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nome") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp)
        )
        // KeyboardType.Phone only changes the soft keyboard shown, so any text is still accepted
        // and its format is never checked.
        OutlinedTextField(
            value = contactPhone.value,
            onValueChange = { contactPhone.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Telefone") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
            shape = RoundedCornerShape(14.dp)
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // This choice stays set after a contact is added, because only name and phone are
            // cleared.
            Checkbox(checked = contactIsPrimary.value, onCheckedChange = { contactIsPrimary.value = it })
            Text("Contato principal para ligação SOS e Canal de Voz")
        }
        // isNotBlank treats whitespace-only input such as "  " as empty, so the button stays
        // disabled until both fields have visible characters.
        Button3D(
            text = "Adicionar Contato Familiar",
            enabled = contactName.value.isNotBlank() && contactPhone.value.isNotBlank(),
            onClick = {
                if (contactName.value.isNotBlank() && contactPhone.value.isNotBlank()) {
                    // Passes the current name, phone and primary flag, plus a fixed true as the
                    // fourth argument.
                    onAddContact(
                        contactName.value,
                        contactPhone.value,
                        contactIsPrimary.value,
                        true
                    )
                    contactName.value = ""
                    contactPhone.value = ""
                }
            },
            modifier = Modifier.fillMaxWidth(),
            baseColor = SafeGreenBright,
            midTone = SafeGreen,
            shadowColor = SafeGreenDeep,
            height = 50.dp
        )
        // An empty contact list renders no rows.
        uiState.contacts.forEach { contact ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // A primary contact named "Ana" is shown as "Ana (Principal)".
                    Text("${contact.name}${if (contact.isPrimary) " (Principal)" else ""}", style = MaterialTheme.typography.titleMedium)
                    Text(contact.phone, style = MaterialTheme.typography.bodyMedium)
                }
                // Passes the whole contact to the callback, and the row goes away only after
                // uiState.contacts changes.
                IconButton(onClick = { onDeleteContact(contact) }) {
                    Icon(Icons.Default.Delete, contentDescription = "Remover")
                }
            }
        }
    }
}
