/*
 * Reads the phone's position and manages the home geofence. The current fix comes from the
 * framework LocationManager (the newest last-known fix over every provider, else a short live
 * request), and the street hint from Geocoder. Geofences are registered with Google Play services,
 * which deliver transitions to GeofenceBroadcastReceiver. Missing permissions or services come back
 * as null or Result.failure, never as a crash.
 */
package com.example.safetyapp.data.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.safetyapp.GeofenceBroadcastReceiver
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import java.util.Locale
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class LocationAndGeofenceManager(context: Context) {

    private val appContext = context.applicationContext

    private val geofencePendingIntent: PendingIntent by lazy {
        val intent = Intent(appContext, GeofenceBroadcastReceiver::class.java)
        // Play services fill in the geofencing event, so the PendingIntent must stay mutable.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        PendingIntent.getBroadcast(appContext, GEOFENCE_REQUEST_CODE, intent, flags)
    }

    /** Posição atual: a mais recente entre os provedores, ou uma leitura nova; null sem permissão ou sinal. */
    @SuppressLint("MissingPermission")
    suspend fun getCurrentLocation(): Location? {
        if (!hasLocationPermission()) return null
        val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null

        val lastKnown = PROVIDERS
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.time }
        if (lastKnown != null) return lastKnown

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
            ?: return null
        return withTimeoutOrNull(CURRENT_FIX_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                val cancellation = android.os.CancellationSignal()
                continuation.invokeOnCancellation { runCatching { cancellation.cancel() } }
                try {
                    manager.getCurrentLocation(provider, cancellation, Executor { it.run() }) { location ->
                        if (continuation.isActive) continuation.resume(location)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Falha ao pedir a localização atual: ${e.message}")
                    if (continuation.isActive) continuation.resume(null)
                }
            }
        }
    }

    /** Endereço aproximado ("rua, número - bairro/cidade"), ou as coordenadas quando não há resultado. */
    fun resolveStreetHint(lat: Double, lng: Double): String {
        val fallback = String.format(Locale.US, "Lat %.5f, Lng %.5f", lat, lng)
        return try {
            @Suppress("DEPRECATION")
            val address = Geocoder(appContext, Locale("pt", "BR")).getFromLocation(lat, lng, 1)?.firstOrNull()
                ?: return fallback
            val street = listOfNotNull(address.thoroughfare, address.subThoroughfare)
                .filter { it.isNotBlank() }
                .joinToString(", ")
            val area = address.subLocality ?: address.locality ?: address.subAdminArea
            when {
                street.isNotBlank() && !area.isNullOrBlank() -> "$street - $area"
                street.isNotBlank() -> street
                !address.getAddressLine(0).isNullOrBlank() -> address.getAddressLine(0)
                !area.isNullOrBlank() -> area
                else -> fallback
            }
        } catch (e: Exception) {
            Log.w(TAG, "Geocoder indisponível: ${e.message}")
            fallback
        }
    }

    /** Registra a cerca virtual no Google Play services (entrada e saída, sem expiração). */
    @SuppressLint("MissingPermission")
    suspend fun registerGeofence(id: String, latitude: Double, longitude: Double, radius: Float): Result<Unit> {
        if (!hasLocationPermission()) {
            return Result.failure(SecurityException("Permissão de localização necessária para a cerca virtual."))
        }
        return try {
            val client = LocationServices.getGeofencingClient(appContext)
            val geofence = Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .build()
            val request = GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofence(geofence)
                .build()
            client.addGeofences(request, geofencePendingIntent).awaitResult()
        } catch (t: Throwable) {
            Log.w(TAG, "Falha ao registrar a cerca virtual: ${t.message}")
            Result.failure(t)
        }
    }

    /** Remove a cerca virtual; falhas são ignoradas. */
    suspend fun removeGeofence(id: String) {
        try {
            LocationServices.getGeofencingClient(appContext).removeGeofences(listOf(id)).awaitResult()
                .onFailure { Log.w(TAG, "Falha ao remover a cerca virtual: ${it.message}") }
        } catch (t: Throwable) {
            Log.w(TAG, "Falha ao remover a cerca virtual: ${t.message}")
        }
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Aguarda a Task do Play services sem dependência extra. O ouvinte roda na própria thread que
     * conclui a Task, e sem resposta dentro do prazo o resultado é uma falha.
     */
    private suspend fun Task<Void>.awaitResult(): Result<Unit> = withTimeoutOrNull(PLAY_SERVICES_TIMEOUT_MS) {
        awaitCompletion()
    } ?: Result.failure(IllegalStateException("Google Play services não respondeu à cerca virtual."))

    private suspend fun Task<Void>.awaitCompletion(): Result<Unit> = suspendCancellableCoroutine { continuation ->
        addOnCompleteListener(Executor { it.run() }) { task ->
            if (!continuation.isActive) return@addOnCompleteListener
            val error = task.exception
            continuation.resume(
                when {
                    task.isSuccessful -> Result.success(Unit)
                    error != null -> Result.failure(error)
                    else -> Result.failure(IllegalStateException("Operação de cerca virtual cancelada."))
                }
            )
        }
    }

    companion object {
        private const val TAG = "LocationGeofence"
        private const val GEOFENCE_REQUEST_CODE = 4242
        private const val CURRENT_FIX_TIMEOUT_MS = 3_000L
        private const val PLAY_SERVICES_TIMEOUT_MS = 10_000L
        private val PROVIDERS = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.FUSED_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )

        /** Distância em metros entre dois pontos. */
        fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float {
            val results = FloatArray(1)
            Location.distanceBetween(lat1, lng1, lat2, lng2, results)
            return results[0]
        }
    }
}
