/*
 * Runs as a periodic background job that asks the application's repository to record the current
 * location. An application that is not SafetyApplication fails the work outright, while any
 * exception from the repository asks WorkManager to retry.
 */
package com.example.safetyapp

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class GeofenceWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "GeofenceWorker"
    }

    override suspend fun doWork(): Result {
        return try {
            val application = applicationContext as? SafetyApplication ?: return Result.failure()
            val repository = application.repository

            val snapshotPoint = repository.recordCurrentLocationSnapshot()
            
            // A null snapshot still counts as success.
            Log.d(TAG, "Verificação periódica concluída. Ponto registrado: ${snapshotPoint != null}")
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Erro no GeofenceWorker", e)
            Result.retry()
        }
    }
}
