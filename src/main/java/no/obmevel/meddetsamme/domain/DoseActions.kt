package no.obmevel.meddetsamme.domain

import android.content.Context
import no.obmevel.meddetsamme.alarm.AlarmScheduler
import no.obmevel.meddetsamme.data.DoseLog
import no.obmevel.meddetsamme.data.DoseStatus
import no.obmevel.meddetsamme.data.MedDatabase
import no.obmevel.meddetsamme.notify.Notifications
import no.obmevel.meddetsamme.settings.SettingsStore

/**
 * What a person does with a dose, from the Today screen or from the dose notification: take,
 * skip, snooze, undo, and the "all" actions for one notification minute. Each action also stops
 * or re-arms the log's nag chain and refreshes the minute's notification.
 */
class DoseActions(private val context: Context) {

    private val db get() = MedDatabase.get(context)
    private val scheduler get() = AlarmScheduler(context)

    /** The log of one occurrence; a PENDING one is created from the dose time when none exists. */
    suspend fun ensureLog(doseTimeId: Long, scheduledAtMillis: Long): DoseLog {
        db.doseLogDao().getForOccurrence(doseTimeId, scheduledAtMillis)?.let { return it }
        val doseTime = db.doseTimeDao().getById(doseTimeId)
            ?: error("Doseringstidspunkt $doseTimeId finnes ikke")
        val id = db.doseLogDao().insert(
            DoseLog(
                medId = doseTime.medId, doseTimeId = doseTimeId,
                scheduledAtMillis = scheduledAtMillis, amount = doseTime.amount,
            ),
        )
        return db.doseLogDao().getById(id)!!
    }

    /** Marks the dose taken and draws its amount from the medication's stock, once. */
    suspend fun take(logId: Long) {
        val log = db.doseLogDao().getById(logId) ?: return
        if (log.status == DoseStatus.TAKEN) return
        db.doseLogDao().setStatus(logId, DoseStatus.TAKEN, System.currentTimeMillis())
        db.medicationDao().getRawById(log.medId)?.let { db.inventoryDao().decrementStock(it.itemId, log.amount) }
        scheduler.cancelEscalation(logId)
        refreshNotification(log.scheduledAtMillis)
    }

    suspend fun skip(logId: Long) {
        val log = db.doseLogDao().getById(logId) ?: return
        returnStockIfTaken(log)
        db.doseLogDao().setStatus(logId, DoseStatus.SKIPPED, System.currentTimeMillis())
        scheduler.cancelEscalation(logId)
        refreshNotification(log.scheduledAtMillis)
    }

    /** Hides the dose for [AlarmScheduler.SNOOZE_MINUTES]; the nag alarm then alerts again. */
    suspend fun snooze(logId: Long) {
        val log = db.doseLogDao().getById(logId) ?: return
        returnStockIfTaken(log)
        db.doseLogDao().setStatus(logId, DoseStatus.SNOOZED, System.currentTimeMillis())
        scheduler.armEscalation(logId, AlarmScheduler.SNOOZE_MINUTES)
        refreshNotification(log.scheduledAtMillis)
    }

    /** Back to PENDING; stock that a take drew is put back and a due dose nags again. */
    suspend fun undo(logId: Long) {
        val log = db.doseLogDao().getById(logId) ?: return
        returnStockIfTaken(log)
        db.doseLogDao().setStatus(logId, DoseStatus.PENDING, null)
        val due = log.scheduledAtMillis <= System.currentTimeMillis()
        if (due && SettingsStore(context).repeatReminders && log.nagCount < AlarmScheduler.NAG_CAP) {
            scheduler.armEscalation(logId)
        } else {
            scheduler.cancelEscalation(logId)
        }
        refreshNotification(log.scheduledAtMillis)
    }

    suspend fun takeAll(scheduledAtMillis: Long) = openLogs(scheduledAtMillis).forEach { take(it.id) }

    suspend fun snoozeAll(scheduledAtMillis: Long) = openLogs(scheduledAtMillis).forEach { snooze(it.id) }

    /** Stops the nagging for every open dose of the minute and removes its notification. */
    suspend fun muteAll(scheduledAtMillis: Long) {
        for (log in openLogs(scheduledAtMillis)) {
            db.doseLogDao().setNagCount(log.id, AlarmScheduler.NAG_CAP)
            scheduler.cancelEscalation(log.id)
        }
        Notifications.cancel(context, Notifications.doseNotificationId(scheduledAtMillis))
    }

    private suspend fun openLogs(scheduledAtMillis: Long): List<DoseLog> =
        db.doseLogDao().getActiveAtOccurrence(scheduledAtMillis, AlarmScheduler.NAG_CAP)

    private suspend fun returnStockIfTaken(log: DoseLog) {
        if (log.status != DoseStatus.TAKEN) return
        db.medicationDao().getRawById(log.medId)?.let { db.inventoryDao().addStock(it.itemId, log.amount) }
    }

    /**
     * Re-posts the minute's notification, without sound, for the doses still open, or removes it
     * when none is left. A minute that has not come yet has no notification to update.
     */
    private suspend fun refreshNotification(scheduledAtMillis: Long) {
        val id = Notifications.doseNotificationId(scheduledAtMillis)
        val open = openLogs(scheduledAtMillis).filter { it.status == DoseStatus.PENDING }
            .mapNotNull { log -> db.medicationDao().getById(log.medId)?.let { it to log } }
        when {
            open.isEmpty() -> Notifications.cancel(context, id)
            scheduledAtMillis <= System.currentTimeMillis() -> Notifications.post(
                context, id,
                Notifications.buildDoseNotification(context, open, scheduledAtMillis, alertAgain = false),
            )
        }
    }
}
