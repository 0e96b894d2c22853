/*
 * Defines the fixed set of navigation destinations, each pairing a route string with a Portuguese
 * label and an icon for display.
 */
package com.example.safetyapp.presentation.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Radio
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Because the class is sealed, these seven objects are the only possible destinations, so a when
 * over SafetyRoute can be exhaustive without an else branch; each route string is distinct.
 */
sealed class SafetyRoute(val route: String, val label: String, val icon: ImageVector) {
    data object Home : SafetyRoute("home", "Início", Icons.Default.Home)
    data object Admin : SafetyRoute("admin", "Família", Icons.Default.AdminPanelSettings)
    data object Cognitive : SafetyRoute("cognitive", "Memória", Icons.Default.Psychology)
    data object Manual : SafetyRoute("manual", "Manual", Icons.AutoMirrored.Filled.HelpOutline)

    // MECÂNICA AVANÇADA
    data object Medication : SafetyRoute("medication", "Remédios", Icons.Default.Medication)
    data object Geofence : SafetyRoute("geofence", "Cerca", Icons.Default.LocationOn)
    data object Radio : SafetyRoute("radio", "Rádio", Icons.Default.Radio)
}
