/*
 * Renders an emergency family contacts section made of a name field, a phone field, a
 * primary-contact checkbox, an add button and a list of saved contacts with delete buttons. The
 * form text and checkbox values live in MutableState holders owned by the caller, and reading them
 * during composition makes the section recompose when they change. Adding and deleting go out
 * through callbacks. The list comes only from uiState, so changes appear here once the caller's
 * state is updated.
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
import androidx.compose.ui.unit.dp

import com.example.safetyapp.domain.model.EmergencyContact
import com.example.safetyapp.presentation.ui.components.Button3D
import com.example.safetyapp.presentation.ui.theme.safeGreen
import com.example.safetyapp.presentation.ui.theme.safeGreenBright
import com.example.safetyapp.presentation.ui.theme.safeGreenDeep
import com.example.safetyapp.presentation.viewmodel.SafetyUiState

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
            inactiveTopColor = safeGreenBright,
            inactiveBottomColor = safeGreen,
            shadowColor = safeGreenDeep,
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
