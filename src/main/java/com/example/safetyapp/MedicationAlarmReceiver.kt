/*
 * Shows a medication reminder notification and handles what follows from it through three
 * broadcast actions on one receiver. A reminder broadcast posts the notification, asks
 * MedicationScheduler for a later missed-dose check, and re-arms all active medications in the
 * repository. The notification's "Já Tomei" button sends ACTION_CONFIRM_TAKEN back to this same
 * receiver, which clears the notification and records the dose. ACTION_CHECK_MISSED reports a
 * missed dose. Every repository call runs on Dispatchers.IO under goAsync(), so the broadcast
 * stays open until the write ends.
 */
package com.example.safetyapp

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MedicationAlarmReceiver : BroadcastReceiver() {

    /**
     * Actions and extra keys shared by the code that builds these intents and by onReceive, which
     * reads them back.
     */
    companion object {
        const val ACTION_MEDICATION_REMINDER = "com.example.safetyapp.MEDICATION_REMINDER"
        const val ACTION_CONFIRM_TAKEN      = "com.example.safetyapp.MEDICATION_CONFIRM"
        const val ACTION_CHECK_MISSED       = "com.example.safetyapp.MEDICATION_CHECK_MISSED"

        const val EXTRA_MED_ID          = "extra_med_id"
        const val EXTRA_MED_NAME        = "extra_med_name"
        const val EXTRA_MED_DOSAGE      = "extra_med_dosage"
        const val EXTRA_SCHEDULED_MILLIS = "extra_scheduled_millis"

        /**
         * Notification ids are this base plus the medication id, so each medication has one
         * notification slot; for example, medId 3 maps to id 7003.
         */
        private const val MED_NOTIFICATION_BASE = 7000
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Ends without doing anything when the application object is not SafetyApplication,
        // because the scheduler and repository are reached through it.
        val app = context.applicationContext as? SafetyApplication ?: return
        val medId       = intent.getLongExtra(EXTRA_MED_ID, -1L)
        val medName     = intent.getStringExtra(EXTRA_MED_NAME) ?: "Medicação"
        val medDosage   = intent.getStringExtra(EXTRA_MED_DOSAGE) ?: ""
        // When the scheduled time is missing, the current time is used, so a missed check always
        // has a timestamp.
        val scheduledAt = intent.getLongExtra(EXTRA_SCHEDULED_MILLIS, System.currentTimeMillis())

        when (intent.action) {
            ACTION_MEDICATION_REMINDER -> {
                showMedicationNotification(context, medId, medName, medDosage)
                // Passes the original scheduled time along with a 15-minute delay, so the check
                // refers to the dose as planned rather than to the moment of delivery.
                app.medicationScheduler.scheduleMissedConfirmationCheck(
                    medicationId = medId,
                    medicationName = medName,
                    scheduledMillis = scheduledAt,
                    gracePeriodMinutes = 15
                )
                // goAsync() keeps the receiver alive until the coroutine finishes.
                val pendingResult = goAsync()
                // finish() sits in finally, so the broadcast is released even if rescheduling
                // throws.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        app.repository.rescheduleAllActiveMedications()
                    } finally {
                        pendingResult.finish()
                    }
                }
            }

            ACTION_CONFIRM_TAKEN -> {
                // A missing id extra reads as -1, and the check skips it, so a bad intent neither
                // cancels a notification nor touches the repository.
                if (medId > 0) {
                    val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // The id has to match the one used in notify(); a tapped action button does
                    // not dismiss its notification, so it is cancelled here.
                    notificationManager.cancel(MED_NOTIFICATION_BASE + medId.toInt())
                    val pendingResult = goAsync()
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            app.repository.confirmMedicationTaken(medId)
                        } finally {
                            pendingResult.finish()
                        }
                    }
                }
            }

            ACTION_CHECK_MISSED -> {
                if (medId > 0) {
                    val pendingResult = goAsync()
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            app.repository.reportMedicationMissed(medId, medName, scheduledAt)
                        } finally {
                            pendingResult.finish()
                        }
                    }
                }
            }
        }
    }

    private fun showMedicationNotification(
        context: Context,
        medId: Long,
        medName: String,
        medDosage: String
    ) {
        // On API 33 and later, a missing notification permission skips the notification silently,
        // but the caller still schedules the missed check and reschedules.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permissionGranted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!permissionGranted) return
        }

        val confirmIntent = Intent(context, MedicationAlarmReceiver::class.java).apply {
            action = ACTION_CONFIRM_TAKEN
            putExtra(EXTRA_MED_ID, medId)
        }
        // Request codes are offset by the medication id so that each medication keeps its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the id extra on a reused one.
        val confirmPendingIntent = PendingIntent.getBroadcast(
            context,
            80000 + medId.toInt(),
            confirmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val mainIntent = Intent(context, MainActivity::class.java)
        val mainPending = PendingIntent.getActivity(
            context,
            81000 + medId.toInt(),
            mainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A blank dosage leaves the name alone, so "Aspirin" with "100mg" becomes "Aspirin
        // (100mg)" and with "" stays "Aspirin".
        val dosageText = if (medDosage.isNotBlank()) "$medName ($medDosage)" else medName

        // Tapping the notification body opens MainActivity and auto-cancels it; only the action
        // button confirms the dose.
        val notification = NotificationCompat.Builder(context, "safety_channel_medication")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Hora do Remédio!")
            .setContentText("Confirme quando tomar: $dosageText")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(mainPending)
            .addAction(0, "Já Tomei", confirmPendingIntent)
            .setAutoCancel(true)
            .build()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Because the id is the same for every reminder of this medication, a new reminder
        // replaces the one still showing.
        manager.notify(MED_NOTIFICATION_BASE + medId.toInt(), notification)
    }
}
