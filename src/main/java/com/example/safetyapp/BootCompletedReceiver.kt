/*
 * Restores work after the device finishes booting: it reschedules active medication reminders,
 * re-registers the home geofence if it is active, and restarts fall detection if the preference
 * enables it. goAsync keeps the broadcast alive while these steps run in order on an IO coroutine,
 * and the finally block ends it.
 */
package com.example.safetyapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast action returns before any work starts.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        
        val app = context.applicationContext as? SafetyApplication ?: return
        // The pending result must be finished, or the broadcast is never marked complete.
        val pendingResult = goAsync()
        
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 1. Reagendar lembretes de medicamentos ativos
                app.repository.rescheduleAllActiveMedications()
                
                // 2. Reagendar Geofence Residencial
                val home = app.database.safetyDao().getHomeGeofenceOnce()
                // A null home row or an inactive one skips registration.
                if (home?.isActive == true) {
                    app.locationManager.registerGeofence(
                        id = home.id,
                        latitude = home.latitude,
                        longitude = home.longitude,
                        radius = home.radiusMeters
                    )
                }
                
                // 3. Reiniciar Serviços de Segurança Preventiva
                val prefs = app.preferences.state.value
                if (prefs.fallDetectionEnabled) {
                    FallDetectionService.start(context)
                }
            } finally {
                // Runs even if a step throws, though a throw in an earlier step skips the steps
                // after it.
                pendingResult.finish()
            }
        }
    }
}
