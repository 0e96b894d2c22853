/*
 * Schedules medication reminders as alarms with the system alarm service, which broadcast intents
 * to MedicationAlarmReceiver, and cancels them again. scheduleDailyReminder finds the next
 * occurrence of a given hour and minute. scheduleMissedConfirmationCheck sets a follow-up
 * broadcast a few minutes from now. Both hand their PendingIntent to scheduleExactOrFallback,
 * which picks exact or inexact delivery. Each medication uses two request codes, its id and its id
 * plus MISSED_CHECK_OFFSET, so cancelReminder can rebuild matching PendingIntents from the action
 * and request code alone, without the extras.
 */
package com.example.safetyapp.data.medication

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.example.safetyapp.MedicationAlarmReceiver
import java.util.Calendar

class MedicationScheduler(private val context: Context) {

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Agenda o alarme diário de uma medicação específica para o próximo horário indicado.
     */
    fun scheduleDailyReminder(
        medicationId: Long,
        medicationName: String,
        dosage: String,
        hour: Int,
        minute: Int
    ) {
        // The calendar starts from the current moment in the default time zone, and only the time
        // of day is replaced. For example, a request for 08:30 made at 14:00 first gives today at
        // 08:30, which has passed, so one day is added for tomorrow at 08:30. A time equal to now
        // also moves to tomorrow because the test is <=.
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)

            // Se a hora já passou hoje, agendamos para amanhã
            if (timeInMillis <= System.currentTimeMillis()) {
                add(Calendar.DAY_OF_YEAR, 1)
            }
        }

        // The action string and extra keys are the contract with the receiver and must match what
        // it reads. The computed trigger time is sent along so the receiver knows which occurrence
        // fired.
        val intent = Intent(context, MedicationAlarmReceiver::class.java).apply {
            action = "com.example.safetyapp.MEDICATION_REMINDER"
            putExtra("extra_med_id", medicationId)
            putExtra("extra_med_name", medicationName)
            putExtra("extra_med_dosage", dosage)
            putExtra("extra_scheduled_millis", calendar.timeInMillis)
        }

        // Extras are ignored when PendingIntents are matched. A second call for the same id and
        // action therefore reuses this PendingIntent, FLAG_UPDATE_CURRENT refreshes its extras,
        // and the alarm manager replaces the earlier alarm instead of adding another.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            medicationId.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // This sets a single alarm for the computed time. A later occurrence needs another call to
        // this method.
        scheduleExactOrFallback(calendar.timeInMillis, pendingIntent)
        
        Log.d(TAG, "Alarme de medicação agendado: $medicationName às %02d:%02d".format(hour, minute))
    }

    /**
     * Agenda uma checagem de confirmação para 15 minutos (padrão) a partir de agora,
     * caso o paciente não tenha confirmado.
     */
    fun scheduleMissedConfirmationCheck(
        medicationId: Long,
        medicationName: String,
        scheduledMillis: Long,
        gracePeriodMinutes: Int = 15
    ) {
        // The check time is counted from now, not from scheduledMillis. With the default of 15
        // minutes this is now + 900000 ms. scheduledMillis is only passed on as an extra.
        val checkTimeMillis = System.currentTimeMillis() + (gracePeriodMinutes * 60_000L)

        val intent = Intent(context, MedicationAlarmReceiver::class.java).apply {
            action = "com.example.safetyapp.MEDICATION_CHECK_MISSED"
            putExtra("extra_med_id", medicationId)
            putExtra("extra_med_name", medicationName)
            putExtra("extra_scheduled_millis", scheduledMillis)
        }

        // The offset request code plus the distinct action keeps this alarm separate from the
        // daily reminder. Rescheduling the check for the same medication replaces the pending one.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            medicationId.toInt() + MISSED_CHECK_OFFSET,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        scheduleExactOrFallback(checkTimeMillis, pendingIntent)
    }

    /**
     * Cancela o alarme diário e as rechecagens atreladas a uma medicação.
     */
    fun cancelReminder(medicationId: Long) {
        // Cancelar alarme diário
        val intentDaily = Intent(context, MedicationAlarmReceiver::class.java).apply {
            action = "com.example.safetyapp.MEDICATION_REMINDER"
        }
        // The rebuilt intent has no extras, but it matches the scheduled one because the
        // component, action and request code are the same. Cancelling when no alarm is set does
        // nothing.
        val pendingIntentDaily = PendingIntent.getBroadcast(
            context,
            medicationId.toInt(),
            intentDaily,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntentDaily)

        // Cancelar rechecagem se existir
        val intentCheck = Intent(context, MedicationAlarmReceiver::class.java).apply {
            action = "com.example.safetyapp.MEDICATION_CHECK_MISSED"
        }
        val pendingIntentCheck = PendingIntent.getBroadcast(
            context,
            medicationId.toInt() + MISSED_CHECK_OFFSET,
            intentCheck,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntentCheck)
    }

    /**
     * Exact alarms need a permission check only from Android 12 (API 31) on, and earlier versions
     * are treated as allowed. Both branches use RTC_WAKEUP with allow-while-idle so the device
     * wakes even in Doze. The inexact branch lets the system defer delivery. The catch covers the
     * permission being withdrawn between the check and the call.
     */
    private fun scheduleExactOrFallback(triggerAtMillis: Long, pendingIntent: PendingIntent) {
        try {
            val canExact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                alarmManager.canScheduleExactAlarms()
            } else {
                true
            }

            if (canExact) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent
                )
            } else {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent
                )
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "Sem permissão de alarme exato; usando setAndAllowWhileIdle", e)
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent
            )
        }
    }

    companion object {
        private const val TAG = "MedicationScheduler"
        /**
         * Added to the medication id to form the missed-check request code.
         */
        private const val MISSED_CHECK_OFFSET = 50000
    }
}
