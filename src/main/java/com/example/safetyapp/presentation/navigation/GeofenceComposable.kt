/*
 * Hosts GeofenceScreen as a navigation destination. The screen gets the held uiState, remembered
 * callbacks into SafetyViewModel for setting home, toggling and refreshing, and the
 * onNavigateHomeRoute function given at construction.
 */
package com.example.safetyapp.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.example.safetyapp.presentation.screens.GeofenceScreen
import com.example.safetyapp.presentation.viewmodel.SafetyUiState
import com.example.safetyapp.presentation.viewmodel.SafetyViewModel

internal class GeofenceComposable(
    private val uiState: SafetyUiState,
    private val viewModel: SafetyViewModel,
    private val onNavigateHomeRoute: (Double, Double) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // onSetHomeFromCurrentLocation forwards only the radius, with no coordinates, to
        // setHomeGeofenceFromCurrentLocation.
        GeofenceScreen(
            uiState = uiState,
            onSetHomeFromCurrentLocation = remember(viewModel) {
                { radius: Float -> viewModel.setHomeGeofenceFromCurrentLocation(radius) }
            },
            onToggleGeofenceActive = remember(viewModel) {
                { active: Boolean -> viewModel.toggleGeofenceActive(active) }
            },
            onRefreshLocationNow = remember(viewModel) {
                // A bound reference, so refreshLocationNow runs on whichever viewModel it was
                // remembered with.
                viewModel::refreshLocationNow
            },
            onNavigateHomeRoute = onNavigateHomeRoute
        )
    }

}
