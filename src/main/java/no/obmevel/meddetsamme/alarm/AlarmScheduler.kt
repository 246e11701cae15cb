package no.obmevel.meddetsamme.alarm

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import no.obmevel.meddetsamme.data.MedDatabase
import no.obmevel.meddetsamme.domain.ScheduleEngine
import no.obmevel.meddetsamme.settings.SettingsStore

/**
 * Computes and programs exact alarms with [AlarmManager].
 *
 * Two [PendingIntent] shapes exist side by side:
 *  - **Dose intents** carry `doseTimeId`. They are reused (same
 *    requestCode), so one logical handle per [DoseTime] is all that's needed.
 *  - **Escalation intents** carry `logId` and use an offset requestCode
 *    space. Each open [DoseLog] owns its own nag chain, so confirming one
 *    does not disturb another.
 */
class AlarmScheduler(private val context: Context) {

    private val alarmManager = context.getSystemService(AlarmManager::class.java)
    /**
     * Read on every use, so a device time-zone change applies to the next alarm that is armed.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()

    // --- dose alarms -----------------------------------------------------

    /** Schedule (or replace) the next alarm for one dose slot, from "now". */
    suspend fun armDoseTime(doseTimeId: Long, after: LocalDateTime = LocalDateTime.now()) {
        val db = MedDatabase.get(context)
        val dt = db.doseTimeDao().getById(doseTimeId) ?: return
        val med = db.medicationDao().getById(dt.medId)

        // Paused meds and orphaned rows both get any stale alarm torn down
        // rather than re-armed.
        if (med == null || !med.med.active) {
            cancelDoseTime(doseTimeId)
            return
        }
        val next = ScheduleEngine.nextOccurrence(dt, after)
        if (next == null) {
            cancelDoseTime(doseTimeId)
            return
        }
        // Wall-clock time is resolved in the current zone, e.g. 08:00 local in UTC+1 becomes 07:00
        // UTC millis.
        val triggerAt = next.atZone(zone).toInstant().toEpochMilli()
        setAlarm(triggerAt, doseIntent(doseTimeId, triggerAt))
    }

    fun cancelDoseTime(doseTimeId: Long) {
        // Extras are not part of PendingIntent matching, so a placeholder scheduledAt still finds
        // the armed intent by requestCode.
        alarmManager.cancel(doseIntent(doseTimeId, scheduledAtMillis = 0L))
    }

    /** Re-arm every active dose slot. Called on process start. */
    suspend fun armAll() {
        val db = MedDatabase.get(context)
        db.doseTimeDao().getAllForActiveMeds().forEach { armDoseTime(it.id) }
        armSupplyCheck()

        // Re-arm nag chains for any log that was still open and due when the
        // process started — otherwise repeat-reminders silently stop.
        if (SettingsStore(context).repeatReminders) {
            val now = System.currentTimeMillis()
            db.doseLogDao().getUnresolved()
                .filter { it.nagCount < NAG_CAP && it.scheduledAtMillis <= now }
                .forEach { armEscalation(it.id, delayMinutes = 1L) }
        }
    }

    private fun doseIntent(doseTimeId: Long, scheduledAtMillis: Long): PendingIntent {
        val intent = Intent(context, DoseAlarmReceiver::class.java)
            .putExtra(DoseAlarmReceiver.EXTRA_DOSE_TIME_ID, doseTimeId)
            .putExtra(DoseAlarmReceiver.EXTRA_SCHEDULED_AT, scheduledAtMillis)
        return PendingIntent.getBroadcast(
            context,
            doseTimeId.mod(Int.MAX_VALUE.toLong()).toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    // --- escalation ("tapet på gangen") ---------------------------------

    /** Schedule the next nag [delayMinutes] out for a still-open log. */
    fun armEscalation(logId: Long, delayMinutes: Long = NAG_INTERVAL_MINUTES) {
        // Minutes to millis, e.g. the default 10 gives 600,000 ms from now.
        val triggerAt = System.currentTimeMillis() + delayMinutes * 60_000L
        setAlarm(triggerAt, escalationIntent(logId))
    }

    /** Stop nagging for a log. */
    fun cancelEscalation(logId: Long) {
        alarmManager.cancel(escalationIntent(logId))
    }

    private fun escalationIntent(logId: Long): PendingIntent {
        val intent = Intent(context, DoseAlarmReceiver::class.java)
            .putExtra(DoseAlarmReceiver.EXTRA_LOG_ID, logId)
        return PendingIntent.getBroadcast(
            context,
            // Offset so escalation codes stay clear of dose codes for ordinary ids.
            logId.mod(1073741823L).toInt() + 1073741823,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    // --- supply check ----------------------------------------------------

    /** Arm the daily supply-check alarm, honoring the user's chosen time. */
    fun armSupplyCheck() {
        val minuteOfDay = SettingsStore(context).supplyCheckMinuteOfDay
        // Expects 0..1439; e.g. 450 -> 07:30. LocalTime.of throws outside that range.
        val time = LocalTime.of(minuteOfDay / 60, minuteOfDay % 60)
        var trigger = LocalDateTime.of(LocalDate.now(), time)
        // A time equal to now counts as passed, so the check moves to tomorrow.
        if (!trigger.isAfter(LocalDateTime.now())) trigger = trigger.plusDays(1)
        val triggerAt = trigger.atZone(zone).toInstant().toEpochMilli()

        // Inexact alarm, independent of the exact-alarm grant.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            supplyIntent(),
        )
    }

    private fun supplyIntent(): PendingIntent {
        val intent = Intent(context, SupplyCheckReceiver::class.java)
        return PendingIntent.getBroadcast(
            context,
            SUPPLY_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    // --- shared ----------------------------------------------------------

    @SuppressLint("ScheduleExactAlarm")
    private fun setAlarm(triggerAtMillis: Long, operation: PendingIntent) {
        // canScheduleExactAlarms exists only from API 31; older releases take the exact path
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            // Exact alarms not permitted: degrade to an allow-while-idle
            // inexact alarm rather than crash.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation)
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation)
        }
    }

    companion object {
        const val NAG_CAP = 6
        const val NAG_INTERVAL_MINUTES = 10L
        const val SNOOZE_MINUTES = 15L
        /**
         * May equal a dose request code, but it targets SupplyCheckReceiver, so the PendingIntents
         * still differ.
         */
        private const val SUPPLY_REQUEST_CODE = 9001
    }
}
