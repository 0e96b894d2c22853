/*
 * Renders two rows of a settings card: one edits a patient name and hands it to a save callback,
 * the other takes a masked numeric PIN and hands it to an update callback. Both text fields read
 * and write MutableState owned by the caller, so typed text survives recomposition and the caller
 * sees every keystroke.
 */
package com.example.safetyapp.presentation.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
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
