/*
 * Holds one numbered section of the manual guide: its text, ordered steps, a spoken script, an
 * icon and top and bottom colors.
 */
package com.example.safetyapp.presentation.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class ManualGuideSection(
    val number: String,
    val title: String,
    val summary: String,
    val steps: List<String>,
    val spokenScript: String,
    val icon: ImageVector,
    val topColor: Color,
    val bottomColor: Color,
)
