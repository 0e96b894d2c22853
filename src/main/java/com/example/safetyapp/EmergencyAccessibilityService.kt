/*
 * Treats three volume-down presses within two seconds as an SOS trigger. onKeyEvent keeps a
 * sliding window of press times. When the window holds three presses, it clears the window,
 * consumes the key, and calls triggerEmergencySOS. That call runs the application's SOS use case
 * on serviceScope, which onDestroy cancels.
 */
package com.example.safetyapp

import android.accessibilityservice.AccessibilityService
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import com.example.safetyapp.domain.model.EmergencyEventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class EmergencyAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "EmergencyAccessibility"
        private const val REQUIRED_CLICKS = 3
        private const val TRIPLE_CLICK_WINDOW_MS = 2000L // Janela de 2 segundos para o triplo clique
    }

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Press times, oldest first. Only onKeyEvent adds to it or trims it.
     */
    private val volumeDownTimestamps = ArrayDeque<Long>()

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Monitoramos apenas as chaves de volume, não necessitamos interpretar eventos de acessibilidade genéricos.
    }

    /**
     * Key-up events, auto-repeats of a held key, other keys, and the first two presses all go to
     * super, so those presses still change the volume.
     */
    override fun onKeyEvent(event: KeyEvent?): Boolean {
        if (event == null) return super.onKeyEvent(event)

        // Interceptamos o pressionamento do botão de Volume Inferior (KEYCODE_VOLUME_DOWN = 25);
        // as repetições automáticas de um botão mantido pressionado não contam como novos cliques.
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            val now = System.currentTimeMillis()
            volumeDownTimestamps.addLast(now)

            // Remove timestamps antigos que estão fora da janela de triplo clique
            while (volumeDownTimestamps.isNotEmpty() && (now - volumeDownTimestamps.first()) > TRIPLE_CLICK_WINDOW_MS) {
                volumeDownTimestamps.removeFirst()
            }

            if (volumeDownTimestamps.size >= REQUIRED_CLICKS) {
                // Clearing means a fourth quick press cannot trigger again, so a new SOS needs
                // three fresh presses.
                volumeDownTimestamps.clear()
                Log.d(TAG, "Triplo clique no botão de volume detectado! Iniciando protocolo SOS.")
                triggerEmergencySOS()
                return true // Consome o evento de volume para não alterar o volume do dispositivo
            }
        }
        
        return super.onKeyEvent(event)
    }

    override fun onInterrupt() {
        Log.d(TAG, "Serviço de acessibilidade interrompido")
    }

    private fun triggerEmergencySOS() {
        // If the application is not SafetyApplication, nothing is launched, even though the key
        // was already consumed.
        val app = application as? SafetyApplication ?: return
        // Because of the SupervisorJob, one failed launch does not cancel the scope for later
        // triggers.
        serviceScope.launch {
            app.triggerEmergencySOSUseCase(
                type = EmergencyEventType.SOS_VOLUME_BUTTON,
                reason = "SOS acionado por triplo clique no botão de volume",
                initiateCall = true
            )
        }
    }

    override fun onDestroy() {
        // Cancels any SOS coroutine still running when the service is destroyed.
        serviceScope.cancel()
        super.onDestroy()
    }
}
