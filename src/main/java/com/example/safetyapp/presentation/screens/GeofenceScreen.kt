/*
 * Renders the geofence screen from a SafetyUiState snapshot: a banner, a card for configuring the
 * home area, and the location history. The radius being edited lives only in local Compose state;
 * it reaches the caller solely through onSetHomeFromCurrentLocation when the user confirms. The
 * other actions are forwarded unchanged to HomeGeofenceCard. History rows are colored and labelled
 * by whether each reading fell inside the area, was outside it, or had no area to compare against.
 */
package com.example.safetyapp.presentation.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.safetyapp.presentation.viewmodel.SafetyUiState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun GeofenceScreen(
    uiState: SafetyUiState,
    onSetHomeFromCurrentLocation: (Float) -> Unit,
    onToggleGeofenceActive: (Boolean) -> Unit,
    onRefreshLocationNow: () -> Unit,
    onNavigateHomeRoute: (Double, Double) -> Unit,
) {
    val homeGeofence = uiState.homeGeofence
    // Keyed on homeGeofence, so a newly saved or cleared geofence discards any unsaved slider edit
    // and reloads the stored radius. With no geofence it falls back to 200 metres.
    val radiusMeters = remember(homeGeofence) { mutableFloatStateOf(homeGeofence?.radiusMeters ?: 200f) }
    // Remembered without keys, so the formatter is built once and reused across recompositions.
    // The pattern shows day/month and 24-hour time, with no year.
    val dateFormat = remember { SimpleDateFormat("dd/MM HH:mm", Locale("pt", "BR")) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { GeofenceBanner(contentDescription = "Geofencing") }
        item {
            // The card reads radiusMeters when its button is pressed, so the radius sent is the
            // latest local edit, not the stored value.
            HomeGeofenceCard(
                home = homeGeofence,
                radiusMeters = radiusMeters,
                uiState = uiState,
                onSetHomeFromCurrentLocation = onSetHomeFromCurrentLocation,
                onToggleGeofenceActive = onToggleGeofenceActive,
                onRefreshLocationNow = onRefreshLocationNow,
                onNavigateHomeRoute = onNavigateHomeRoute,
            )
        }
        item { Text("Histórico de localização", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }

        // An empty history shows a single placeholder row instead of an empty list.
        if (uiState.locationHistory.isEmpty()) {
            item {
                Text("Nenhuma leitura registrada ainda.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // Rows are keyed by id so each row keeps its identity when the list changes. Ids must
            // be unique within the list.
            items(uiState.locationHistory, key = { it.id }) { item ->
                val isOutside = !item.insideSafeZone
                // The error tint applies only when the reading fell outside the safe zone.
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = if (isOutside) {
                            MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.55f)
                        } else {
                            MaterialTheme.colorScheme.surfaceVariant
                        },
                    ),
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                        Text("${item.latitude}, ${item.longitude}", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                        // Timestamp is treated as epoch milliseconds.
                        Text("${dateFormat.format(Date(item.timestampMillis))} | precisão ${item.accuracyMeters}m")
                        if (item.insideSafeZone == true) {
                            Text("Dentro da área segura", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        } else if (item.insideSafeZone == false) {
                            Text("SAIU DA ÁREA SEGURA", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
                        } else {
                            Text("Centro da área segura não configurado.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}
