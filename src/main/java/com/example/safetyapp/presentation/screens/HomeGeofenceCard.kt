/*
 * Shows a card for managing the home safe area. A switch turns monitoring on and off, a text line
 * shows the saved base point or a prompt to set one, and a slider edits the radius. Buttons set
 * the base from the current location, refresh the GPS fix, or open a route to the base. The
 * composable keeps no state of its own: the radius lives in a caller-owned MutableFloatState, and
 * every action goes to a caller callback.
 */
package com.example.safetyapp.presentation.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.safetyapp.domain.model.GeofenceConfig
import com.example.safetyapp.presentation.viewmodel.SafetyUiState
import java.util.Locale

/**
 * A null home means no safe area is defined yet. In that case the switch is disabled and the route
 * button is not shown.
 */
@Composable
fun LazyItemScope.HomeGeofenceCard(
    home: GeofenceConfig?,
    radiusMeters: MutableFloatState,
    uiState: SafetyUiState,
    onSetHomeFromCurrentLocation: (Float) -> Unit,
    onToggleGeofenceActive: (Boolean) -> Unit,
    onRefreshLocationNow: () -> Unit,
    onNavigateHomeRoute: (Double, Double) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Monitoramento da Área Segura", style = MaterialTheme.typography.titleMedium)
                // The switch reflects home.isActive rather than toggling itself, so it only moves
                // once the caller passes a new home. The == true comparison treats a null home as
                // off.
                Switch(
                    checked = home?.isActive == true,
                    onCheckedChange = { onToggleGeofenceActive(it) },
                    enabled = home != null
                )
            }

            if (home != null) {
                // Locale.US keeps the decimal separator a dot on every device. With five decimals,
                // a latitude of -23.550520 prints as -23.55052.
                Text(
                    String.format(Locale.US, "Ponto base: %.5f, %.5f", home.latitude, home.longitude),
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                Text(
                    "Nenhuma área segura definida ainda. Defina usando sua localização atual.",
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // toInt truncates the value, but the slider snaps to whole hundreds, so the label
            // always shows an exact step such as 300.
            Text("Raio de segurança: ${radiusMeters.floatValue.toInt()} metros", style = MaterialTheme.typography.titleMedium)
            // 18 intermediate steps split 100..2000 into 19 intervals of 100 m. That gives 20
            // positions: 100, 200, up to 2000.
            Slider(
                value = radiusMeters.floatValue,
                onValueChange = { radiusMeters.floatValue = it },
                valueRange = 100f..2000f,
                steps = 18
            )

            // The radius is read at click time, so it matches the slider's latest position. The
            // button stays disabled while uiState.isBusy is true.
            Button(
                onClick = { onSetHomeFromCurrentLocation(radiusMeters.floatValue) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = !uiState.isBusy
            ) {
                Icon(Icons.Default.Place, contentDescription = null)
                Spacer(modifier = Modifier.width(8.dp))
                Text("Definir Minha Localização Atual Como Segura")
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = onRefreshLocationNow,
                    modifier = Modifier.weight(1f),
                    enabled = !uiState.isBusy
                ) {
                    Icon(Icons.Default.MyLocation, contentDescription = null)
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Atualizar GPS")
                }
                if (home != null) {
                    // This button ignores isBusy and stays usable during other work. It passes the
                    // stored home coordinates, not the current position.
                    OutlinedButton(
                        onClick = { onNavigateHomeRoute(home.latitude, home.longitude) },
                        modifier = Modifier.weight(1f)
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null)
                        Spacer(modifier = Modifier.width(4.dp))
                        Text("Caminho até o Ponto Base")
                    }
                }
            }
        }
    }
}
