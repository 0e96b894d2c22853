/*
 * Turns geofence broadcasts into repository updates. The event is decoded from the intent, and
 * errors and transitions other than enter or exit are dropped. The first triggering fence's
 * request id and an entered flag go to the application's repository on an IO coroutine, and
 * goAsync keeps the broadcast open until that call ends.
 */
package com.example.safetyapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GeofenceBroadcastReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "GeofenceReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // An intent that yields no geofencing event is ignored.
        val geofencingEvent = GeofencingEvent.fromIntent(intent) ?: return

        if (geofencingEvent.hasError()) {
            Log.e(TAG, "Erro no evento de cerca virtual: ${geofencingEvent.errorCode}")
            return
        }

        val transition = geofencingEvent.geofenceTransition
        
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            val triggeringGeofences = geofencingEvent.triggeringGeofences
            // Only the first fence is reported when several fire together. With none, the id falls
            // back to "HOME_SAFE_ZONE".
            val geofenceId = triggeringGeofences?.firstOrNull()?.requestId ?: "HOME_SAFE_ZONE"
            val entered = transition == Geofence.GEOFENCE_TRANSITION_ENTER
            
            Log.d(TAG, "${if (entered) "Entrada" else "Saída"} detectada na cerca: $geofenceId")

            // Returning here happens before goAsync, so no pending result is left unfinished.
            val application = context.applicationContext as? SafetyApplication ?: return
            // Keeps the receiver alive until the repository call completes.
            val pendingResult = goAsync()

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    application.repository.handleGeofenceTransition(geofenceId, entered)
                } finally {
                    // Finishing inside finally releases the broadcast even when the repository
                    // call throws.
                    pendingResult.finish()
                }
            }
        }
    }
}
