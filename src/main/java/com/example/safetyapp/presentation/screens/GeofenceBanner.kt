/*
 * Plain banner art at the top of the geofence screen: a rounded block in the app's blue with a
 * location icon and a short title. contentDescription names it for accessibility services.
 */
package com.example.safetyapp.presentation.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.safetyapp.presentation.ui.theme.TrustBlue

/**
 * The caller's modifier comes first in the chain, so outer padding or offsets it sets apply around
 * the fixed full width and 96 dp height.
 */
@Composable
fun GeofenceBanner(contentDescription: String, modifier: Modifier = Modifier) {
    // The background is drawn before the padding, so the blue fills the whole 96 dp block and the
    // 20 dp inset only moves the icon and title inward.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(96.dp)
            .background(TrustBlue, RoundedCornerShape(20.dp))
            .semantics { this.contentDescription = contentDescription }
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription gives the icon no spoken label of its own, leaving the row's
        // description to name the banner.
        Icon(Icons.Default.LocationOn, contentDescription = null, tint = Color.White, modifier = Modifier.size(40.dp))
        // The title colour is set to white directly instead of coming from the theme, so it stays
        // the same on the blue block in any theme.
        Text(
            text = "Cerca Virtual",
            color = Color.White,
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
        )
    }
}
