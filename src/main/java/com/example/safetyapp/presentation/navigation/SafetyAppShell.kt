/*
 * The app's root composable. While no licence is saved it shows only the licence gate; once
 * licensed it shows a bottom navigation bar over SafetyRoute's seven destinations and a NavHost
 * that hosts each screen. A pending fall alert is drawn over everything, and each status message
 * from the view model is shown once in a snackbar and then cleared.
 */
package com.example.safetyapp.presentation.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.safetyapp.presentation.screens.AccessLoginScreen
import com.example.safetyapp.presentation.screens.FallAlertOverlay
import com.example.safetyapp.presentation.screens.FamilyAdminScreen
import com.example.safetyapp.presentation.screens.HomeDashboardScreen
import com.example.safetyapp.presentation.viewmodel.SafetyUiState
import com.example.safetyapp.presentation.viewmodel.SafetyViewModel
import kotlinx.coroutines.launch

/** Ordem das abas na barra inferior. */
private val bottomBarRoutes = listOf(
    SafetyRoute.Home,
    SafetyRoute.Admin,
    SafetyRoute.Cognitive,
    SafetyRoute.Manual,
    SafetyRoute.Medication,
    SafetyRoute.Geofence,
    SafetyRoute.Radio
)

/**
 * The Android-only actions (speech recognition, maps route, biometric prompt, lock task mode and
 * the fall service) come in as callbacks from MainActivity; everything else goes to viewModel.
 */
@Composable
fun SafetyAppShell(
    uiState: SafetyUiState,
    viewModel: SafetyViewModel,
    onLaunchVoiceCommand: () -> Unit,
    onNavigateToHome: (Double, Double) -> Unit,
    onRequestBiometrics: () -> Unit,
    onSetScreenPinning: (Boolean) -> Unit,
    onFallServiceToggle: (Boolean) -> Unit
) {
    // Remembered so queued and visible snackbars survive recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed. It runs in this remembered scope
    // rather than inside the LaunchedEffect because clearStatusMessage changes the effect's key,
    // which cancels the effect's coroutine, and a snackbar shown from that coroutine would be
    // dismissed at once.
    val snackbarScope = rememberCoroutineScope()
    // The message is handed to the snackbar queue and cleared at once, so it is shown only once
    // and the same text can be shown again when it comes back.
    LaunchedEffect(uiState.statusMessage) {
        // After clearStatusMessage the key becomes null, and the relaunched effect stops here
        // without showing anything.
        val message = uiState.statusMessage ?: return@LaunchedEffect
        snackbarScope.launch { snackbarHostState.showSnackbar(message) }
        viewModel.clearStatusMessage()
    }

    // The NavHost destinations read the newest state through this holder, so the graph is not
    // rebuilt on every state change.
    val latestUiState = rememberUpdatedState(uiState)
    // Read at this composition and used by the overlay's reassurance text below, which is rebuilt
    // whenever uiState changes.
    val patientName = uiState.securityPrefs.patientName
    val navController = rememberNavController()
    // currentBackStackEntryAsState recomposes the shell on each navigation, so currentRoute
    // follows the visible destination and is null until the graph has an entry.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route

    // Tab navigation: popping back to the start destination with saveState keeps the back stack at
    // Home plus at most one tab, launchSingleTop stops a second copy of a tab already on top, and
    // restoreState brings back a tab's saved state. Example: from Home open Admin, then
    // Medication; Admin is popped with its state saved, leaving Home then Medication, and choosing
    // Admin again restores it.
    fun navigateTo(route: SafetyRoute) {
        navController.navigate(route.route) {
            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }

    // One check drives both the bottom bar and the content, so the tabs appear only while a
    // licence is active and vanish when the check turns false.
    val isLicensed = uiState.securityPrefs.isAccessLicensed()

    // Box draws its children in order, which lets the fall overlay after the Scaffold sit above
    // it.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
            bottomBar = {
                if (isLicensed) {
                    // Items follow the order of bottomBarRoutes; an item is selected when its
                    // route string equals the current destination's route.
                    NavigationBar {
                        bottomBarRoutes.forEach { route ->
                            NavigationBarItem(
                                selected = currentRoute == route.route,
                                onClick = { navigateTo(route) },
                                icon = { Icon(route.icon, contentDescription = null) },
                                label = { Text(route.label) }
                            )
                        }
                    }
                }
            }
        ) { innerPadding ->
            if (!isLicensed) {
                Box(modifier = Modifier.padding(innerPadding)) {
                    // Only the code goes to the view model; once the saved licence becomes valid,
                    // isLicensed turns true on the next state and the NavHost replaces this gate.
                    AccessLoginScreen(
                        deviceId = uiState.securityPrefs.deviceId,
                        isPendingPaidUpdate = uiState.securityPrefs.isPendingPaidUpdate(),
                        onActivateCode = { code -> viewModel.activateAccessCode(code) }
                    )
                }
            } else {
                // The NavHost exists only while licensed, but navController is remembered above
                // it, so the same controller is reused. Every session starts on Home.
                NavHost(
                    navController = navController,
                    startDestination = SafetyRoute.Home.route,
                    modifier = Modifier.padding(innerPadding)
                ) {
                    // The reassurance text is built from latestUiState when the button is tapped,
                    // so it uses the current patient name even though the graph is not rebuilt for
                    // every state change.
                    composable(SafetyRoute.Home.route) {
                        HomeDashboardScreen(
                            uiState = latestUiState.value,
                            onTriggerSOS = { viewModel.triggerSOS() },
                            onTriggerWhatsAppSOS = { viewModel.triggerWhatsAppSOS() },
                            onStartVoiceCommand = onLaunchVoiceCommand,
                            onQuickReassureVoice = {
                                viewModel.speakReassuranceNow(
                                    "Olá ${latestUiState.value.securityPrefs.patientName}, está tudo bem! Sua família recebeu seu sinal e já está cuidando de você. Fique tranquilo e respire devagar."
                                )
                            },
                            onOpenRadioVoice = { navigateTo(SafetyRoute.Radio) },
                            onOpenManualHelp = { navigateTo(SafetyRoute.Manual) },
                            onNavigateHomeRoute = onNavigateToHome,
                            onOpenGeofence = { navigateTo(SafetyRoute.Geofence) },
                            onOpenMedications = { navigateTo(SafetyRoute.Medication) },
                            onConfirmMedication = { id -> viewModel.confirmMedicationTaken(id) },
                            onOpenCognitive = { navigateTo(SafetyRoute.Cognitive) },
                            onOpenFamilyAdmin = { navigateTo(SafetyRoute.Admin) }
                        )
                    }
                    // Screen pinning and fall detection each save the setting in the view model
                    // first and then call the activity callback that applies it to the device; the
                    // other toggles only go to the view model.
                    composable(SafetyRoute.Admin.route) {
                        FamilyAdminScreen(
                            uiState = latestUiState.value,
                            onUnlockWithPin = { pin -> viewModel.unlockAdminWithPin(pin) },
                            onRequestBiometricAuth = onRequestBiometrics,
                            onLockPanel = { viewModel.lockAdminPanel() },
                            onUpdatePatientName = { name -> viewModel.updatePatientName(name) },
                            onUpdateAdminPin = { pin -> viewModel.updateAdminPin(pin) },
                            onToggleBiometric = { enabled -> viewModel.setBiometricEnabled(enabled) },
                            onToggleScreenPinning = { enabled ->
                                viewModel.setScreenPinningEnabled(enabled)
                                onSetScreenPinning(enabled)
                            },
                            onToggleFallDetection = { enabled ->
                                viewModel.setFallDetectionEnabled(enabled)
                                onFallServiceToggle(enabled)
                            },
                            onSelectFallSensitivity = { sensitivity -> viewModel.setFallSensitivity(sensitivity) },
                            onToggleWhatsAppOnlySos = { enabled -> viewModel.setWhatsAppOnlySos(enabled) },
                            onAddContact = { name, phone, isPrimary, isAdmin ->
                                viewModel.addEmergencyContact(name, phone, isPrimary, isAdmin)
                            },
                            onDeleteContact = { contact -> viewModel.deleteEmergencyContact(contact) },
                            onExportMedicalReport = { viewModel.exportMedicalReport() },
                            onOpenManualHelp = { navigateTo(SafetyRoute.Manual) },
                            onSimulateFallTest = { viewModel.simulateFallAlertForTesting() },
                            onResolveEvent = { eventId -> viewModel.resolveEmergencyEvent(eventId) },
                            onDeleteEvent = { eventId -> viewModel.deleteEmergencyEvent(eventId) },
                            onClearAllEvents = { viewModel.clearEmergencyEvents() },
                            onLogoutLicense = { viewModel.logoutAccessLicense() }
                        )
                    }
                    // The call builds this destination's content lambda, and (this, it) invokes it
                    // with the destination's scope as receiver and its back stack entry, the same
                    // pair NavHost passes to this block.
                    composable(SafetyRoute.Cognitive.route) {
                        CognitiveComposable(latestUiState.value, viewModel)(this, it)
                    }
                    // Like the radio destination, this one gets navController itself rather than
                    // the navigateTo helper, so popUpTo, launchSingleTop and restoreState do not
                    // apply to its own moves unless it sets them.
                    composable(SafetyRoute.Manual.route) {
                        ManualHelpComposable(latestUiState.value, viewModel, navController)(this, it)
                    }
                    composable(SafetyRoute.Medication.route) {
                        // Reads the newest state through latestUiState like the other
                        // destinations, so medication changes show without rebuilding the graph.
                        MedicationComposable(latestUiState.value, viewModel)(this, it)
                    }
                    composable(SafetyRoute.Geofence.route) {
                        // Receives the same onNavigateToHome callback that the Home screen gets.
                        GeofenceComposable(latestUiState.value, viewModel, onNavigateToHome)(this, it)
                    }
                    composable(SafetyRoute.Radio.route) {
                        // The argument order differs from ManualHelpComposable: navController
                        // comes before viewModel here.
                        RadioVoiceComposable(latestUiState.value, navController, viewModel)(this, it)
                    }
                }
            }
        }

        // Drawn last so it covers the bars and every screen while the countdown runs.
        uiState.pendingFallAlert?.let { alert ->
            FallAlertOverlay(
                alert = alert,
                onCancelImOkay = { viewModel.cancelFallAlert() },
                onReassureVoiceNow = {
                    viewModel.speakReassuranceNow(
                        "Olá $patientName, fique calmo e respire devagar. Se você está bem, toque em Estou Bem."
                    )
                },
                onSendSosImmediately = { viewModel.confirmFallEmergencyNow() }
            )
        }
    }
}
