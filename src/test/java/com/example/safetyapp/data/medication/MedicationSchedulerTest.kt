/*
 * MedicationScheduler's alarms: a daily reminder goes to the next occurrence of its time (later
 * today, else tomorrow), the missed-dose check to now + 15 min, cancelReminder removes both of one
 * medication, and without exact-alarm permission the inexact alarm is used. Time zone fixed to UTC.
 */
package com.example.safetyapp.data.medication

import android.app.AlarmManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.safetyapp.SafetyApplication
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(AndroidJUnit4::class)
class MedicationSchedulerTest {

    private val app = ApplicationProvider.getApplicationContext<SafetyApplication>()
    /**
     * The shadow keeps every scheduled alarm so that its type, window and PendingIntent can be
     * inspected.
     */
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val scheduler = app.medicationScheduler

    /**
     * With UTC there are no daylight-saving shifts, so the 22 h and 24 h expectations below hold
     * on every day.
     */
    @Before
    fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

    /**
     * Matches on the full action and the medication id extra; singleOrNull gives null when there
     * is no match and also when there is more than one.
     */
    private fun alarm(action: String, medId: Long) = alarms.scheduledAlarms.singleOrNull {
        val intent = shadowOf(it.operation).savedIntent
        intent.action == "com.example.safetyapp.$action" && intent.getLongExtra("extra_med_id", -1) == medId
    }

    /**
     * Only the hour and minute of now plus the offset are passed, so the seconds are dropped and
     * the returned delay comes out short by up to a minute.
     */
    private fun scheduleAt(medId: Long, offsetMinutes: Int): Long {
        val at = Calendar.getInstance().apply { add(Calendar.MINUTE, offsetMinutes) }
        scheduler.scheduleDailyReminder(medId, "Losartana", "50 mg", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
        return alarm("MEDICATION_REMINDER", medId)!!.triggerAtMs - System.currentTimeMillis()
    }

    /**
     * Allows up to 61 s below the expected delay: at 10:30:40, an offset of +120 gives 12:30,
     * which is 1 h 59 min 20 s away.
     */
    private fun assertAbout(expectedMs: Long, actualMs: Long) =
        assertTrue("$actualMs not within a minute below $expectedMs", actualMs in expectedMs - 61_000..expectedMs)

    @Test
    fun dailyReminderGoesToNextOccurrence_exactAndAllowedWhileIdle() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val hour = 3_600_000L
        // +120 min is later today, about 2 h. −120 min has already passed today, so it goes to
        // tomorrow, about 22 h. Offset 0 is the current minute, which has already begun, so it
        // lands about 24 h ahead.
        assertAbout(2 * hour, scheduleAt(1, 120))
        assertAbout(22 * hour, scheduleAt(2, -120))
        assertAbout(24 * hour, scheduleAt(3, 0))

        val alarm = alarm("MEDICATION_REMINDER", 1)!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        assertTrue(alarm.isAllowWhileIdle)
        // The intent carries the planned time as an extra, equal to the alarm's trigger time.
        assertEquals(alarm.triggerAtMs, shadowOf(alarm.operation).savedIntent.getLongExtra("extra_scheduled_millis", 0))
    }

    @Test
    fun missedCheckIsNowPlus15Minutes_andCancelRemovesOnlyThatMedication() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val before = System.currentTimeMillis()
        scheduler.scheduleMissedConfirmationCheck(7, "Losartana", scheduledMillis = before)
        val after = System.currentTimeMillis()
        // 900,000 ms is 15 min; taking the bounds from before and after the call allows for the
        // clock moving during it.
        assertTrue(alarm("MEDICATION_CHECK_MISSED", 7)!!.triggerAtMs in before + 900_000..after + 900_000)

        scheduleAt(7, 60)
        scheduleAt(8, 60)
        // Cancelling medication 7 removes both its reminder and its missed check, while medication
        // 8's reminder stays.
        scheduler.cancelReminder(7)
        assertEquals(null, alarm("MEDICATION_REMINDER", 7))
        assertEquals(null, alarm("MEDICATION_CHECK_MISSED", 7))
        assertTrue(alarm("MEDICATION_REMINDER", 8) != null)
    }

    @Test
    fun withoutExactAlarmPermissionTheInexactAlarmIsUsed() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertAbout(2 * 3_600_000L, scheduleAt(4, 120))
        val alarm = alarm("MEDICATION_REMINDER", 4)!!
        // A heuristic window marks the inexact alarm; it still runs while the device is idle.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.windowLengthMs)
        assertTrue(alarm.isAllowWhileIdle)
    }
}
