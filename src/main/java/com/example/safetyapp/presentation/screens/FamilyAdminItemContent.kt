/*
 * Wraps the admin card content in a full-width Card3D for use as a lazy-list item, passing the
 * same states and callbacks on unchanged.
 */
package com.example.safetyapp.presentation.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.example.safetyapp.presentation.ui.components.Card3D

@Composable
internal fun LazyItemScope.FamilyAdminItemContent(
    patientName: MutableState<String>,
    onUpdatePatientName: (String) -> Unit,
    onUpdateAdminPin: (String) -> Unit,
    newPin: MutableState<String>,
) {
    // Card3D's content lambda must supply the ColumnScope that FamilyAdminCardContent needs as its
    // receiver.
    Card3D(
        modifier = Modifier.fillMaxWidth(),
    ) {
        FamilyAdminCardContent(
            patientName = patientName,
            onUpdatePatientName = onUpdatePatientName,
            onUpdateAdminPin = onUpdateAdminPin,
            newPin = newPin,
        )
    }
}
