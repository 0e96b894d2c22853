/*
 * Hosts the app's Compose screen tree and links it to Android features the view model cannot reach
 * itself: speech recognition, walking navigation, biometric prompts, lock task mode, the
 * fall-detection service and report sharing. The shell triggers these through callbacks, and
 * results such as a recognized phrase or a successful unlock go back into the view model. Exported
 * report URIs flow the other way, from view-model state to a share chooser, and are cleared after
 * use so each export is shared once.
 */
package com.example.safetyapp

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.safetyapp.presentation.navigation.SafetyAppShell
import com.example.safetyapp.presentation.ui.theme.SafetyAppTheme
import com.example.safetyapp.presentation.viewmodel.SafetyViewModel
import com.example.safetyapp.presentation.viewmodel.SafetyViewModelFactory
import java.util.Locale

/**
 * The BiometricPrompt constructor used below takes a FragmentActivity, so this class must extend
 * it.
 */
class MainActivity : FragmentActivity() {
    private val viewModel: SafetyViewModel by viewModels {
        // The cast throws if the running application object is not a SafetyApplication.
        SafetyViewModelFactory(application as SafetyApplication)
    }

    // Gerenciador de resultados para comandos de voz
    private val voiceCommandLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK results reach here, so cancelled or failed recognition is ignored.
            val speechResults = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            val firstHypothesis = speechResults?.firstOrNull()
            // A null list, an empty list or whitespace-only text all stop here without calling the
            // view model.
            if (!firstHypothesis.isNullOrBlank()) {
                viewModel.handleVoiceCommand(firstHypothesis)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 1. Inicializar Serviço de Detecção de Queda se estiver ativo e configurado
        val app = application as SafetyApplication
        // This reads a one-time snapshot at creation, so later preference changes are handled
        // through onFallServiceToggle instead of this check.
        val currentPrefs = app.preferences.state.value
        if (currentPrefs.isAccessLicensed() && currentPrefs.onboardingCompleted && currentPrefs.fallDetectionEnabled) {
            // All three flags must be true, and any failure to start is swallowed so the UI still
            // loads.
            runCatching { FallDetectionService.start(this) }
        }

        // 2. Configurar Interface Jetpack Compose
        setContent {
            SafetyAppTheme {
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()

                // Lançador de compartilhamento via Android Intent para Médicos/Familiar
                LaunchedEffect(uiState.exportedReportUri) {
                    uiState.exportedReportUri?.let { uri ->
                        shareMedicalReport(uri)
                        viewModel.clearExportedReportUri()
                    }
                }

                SafetyAppShell(
                    uiState = uiState,
                    viewModel = viewModel,
                    onLaunchVoiceCommand = { launchVoiceRecognition() },
                    onNavigateToHome = { lat, lng -> openGuidedRouteToHome(lat, lng) },
                    onRequestBiometrics = { promptBiometricAuthentication() },
                    onSetScreenPinning = { enable -> applyScreenPinning(enable) },
                    onFallServiceToggle = { enabled ->
                        if (enabled) {
                            // Start failures are swallowed here too, while stop below runs
                            // unguarded.
                            runCatching { FallDetectionService.start(this) }
                        } else {
                            FallDetectionService.stop(this)
                        }
                    }
                )
            }
        }
    }

    fun launchVoiceRecognition() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // Recognition is requested in Brazilian Portuguese with the free-form model.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Diga 'Socorro' ou 'Ajuda' para acionar o SOS")
        }
        // If no app can handle the recognition intent, launch throws and the user gets a toast
        // instead of a crash.
        runCatching { voiceCommandLauncher.launch(intent) }.onFailure {
            Toast.makeText(this, "Reconhecimento de voz não disponível neste dispositivo.", Toast.LENGTH_SHORT).show()
        }
    }

    fun openGuidedRouteToHome(latitude: Double, longitude: Double) {
        // Locale.US forces a dot separator, so -23.5 and -46.6 become "-23.500000,-46.600000"; a
        // comma locale would merge the pair. mode=w asks for walking directions.
        val navigationUri = Uri.parse("google.navigation:q=${String.format(Locale.US, "%.6f,%.6f", latitude, longitude)}&mode=w")
        val navigationIntent = Intent(Intent.ACTION_VIEW, navigationUri).apply {
            // Pinning the package makes startActivity throw when that app is absent, which sends
            // control to the web fallback.
            setPackage("com.google.android.apps.maps")
        }
        runCatching {
            startActivity(navigationIntent)
        }.onFailure {
            // Fallback WebMaps se o Google Maps não estiver disponível
            val webUri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=${String.format(Locale.US, "%.6f,%.6f", latitude, longitude)}&travelmode=walking")
            startActivity(Intent(Intent.ACTION_VIEW, webUri))
        }
    }

    fun promptBiometricAuthentication() {
        val biometricManager = BiometricManager.from(this)
        // The same authenticator set is passed to setAllowedAuthenticators below, so the
        // capability check and the prompt agree.
        val canAuthenticate = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        )

        // Any status besides success, such as no hardware or nothing enrolled, ends here with a
        // hint toward the admin PIN.
        if (canAuthenticate != BiometricManager.BIOMETRIC_SUCCESS) {
            Toast.makeText(this, "Biometria indisponível neste aparelho. Utilize o PIN administrativo.", Toast.LENGTH_SHORT).show()
            return
        }

        // Callbacks run on the main thread, so the view-model call and Toast run on the UI thread.
        val executor = ContextCompat.getMainExecutor(this)
        val biometricPrompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            // Only success unlocks; a rejected attempt leaves the prompt open for another try.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                viewModel.unlockAdminWithBiometric()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // User cancellation also arrives here and shows the system's message.
                Toast.makeText(this@MainActivity, errString, Toast.LENGTH_SHORT).show()
            }
        })

        // No negative button is set because the builder rejects one when DEVICE_CREDENTIAL is
        // allowed.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Painel Familiar (Administrador)")
            .setSubtitle("Confirme sua identidade para acessar configurações sensíveis")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
            .build()

        biometricPrompt.authenticate(promptInfo)
    }

    fun applyScreenPinning(enable: Boolean) {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (enable) {
            runCatching {
                // Locking starts only when no lock mode is active, and a thrown exception shows a
                // toast pointing to the pinning setting.
                if (activityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                    startLockTask()
                }
            }.onFailure {
                Toast.makeText(this, "Ative 'Fixação de aplicativos' nas configurações de Segurança do Android.", Toast.LENGTH_LONG).show()
            }
        } else {
            runCatching {
                // Unlocking is attempted only while a lock mode is active, and any exception is
                // dropped without a message.
                if (activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
                    stopLockTask()
                }
            }
        }
    }

    fun shareMedicalReport(uri: Uri) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Relatório Médico - BrochSafetyApp")
            // The read grant lets the receiving app open the content URI without holding its own
            // permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Wrapping the send intent in a chooser makes the user pick the recipient app each time.
        startActivity(Intent.createChooser(shareIntent, "Compartilhar Relatório Médico"))
    }
}
