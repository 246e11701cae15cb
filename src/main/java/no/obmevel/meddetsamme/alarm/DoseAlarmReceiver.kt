package no.obmevel.meddetsamme.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import no.obmevel.meddetsamme.data.DoseLog
import no.obmevel.meddetsamme.data.DoseStatus
import no.obmevel.meddetsamme.data.MedDatabase
import no.obmevel.meddetsamme.notify.Notifications
import no.obmevel.meddetsamme.settings.SettingsStore

/**
 * Ett enda sted fyrer larm. To slags AlarmManager-kall peker hit:
 * 1. [EXTRA_LOG_ID] tilstede → en gjentaksalarm for en eksisterende logg. Øker teller, poster
 *    varselet på nytt og armerer neste runde, se [escalate].
 * 2. Ellers [EXTRA_DOSE_TIME_ID] + [EXTRA_SCHEDULED_AT] → hoved-alarmen for selve klokkeslettet.
 *    Re-armerer dose-tidspunktet først, oppretter logg ved behov, poster det samlede varselet og
 *    armerer gjentaksalarm, se [fireOccurrence].
 * Grenen sjekker [EXTRA_LOG_ID] først: en gjentak er ikke førstegangs-trigger.
 */
class DoseAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync lets the coroutine outlive onReceive; the finally block calls finish even if the
        // work throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val existingLogId = intent.getLongExtra(EXTRA_LOG_ID, -1L)
                // A missing extra reads as -1, so only a real log id takes the escalation branch.
                if (existingLogId >= 0L) {
                    escalate(context, existingLogId)
                } else {
                    fireOccurrence(
                        context,
                        intent.getLongExtra(EXTRA_DOSE_TIME_ID, -1L),
                        intent.getLongExtra(EXTRA_SCHEDULED_AT, -1L),
                    )
                }
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun fireOccurrence(context: Context, doseTimeId: Long, scheduledAtMillis: Long) {
        // Intents lacking either extra stop here, before anything is re-armed.
        if (doseTimeId < 0L || scheduledAtMillis < 0L) return
        val db = MedDatabase.get(context)
        val scheduler = AlarmScheduler(context)

        // Armer neste forekomst av dette dose-tidspunktet først.
        scheduler.armDoseTime(doseTimeId)

        val doseTime = db.doseTimeDao().getById(doseTimeId) ?: return
        val med = db.medicationDao().getById(doseTime.medId) ?: return
        if (!med.med.active) return

        val existing = db.doseLogDao().getForOccurrence(doseTimeId, scheduledAtMillis)
        val log = if (existing != null) {
            // Allerede registrert/hoppet over ⇒ rør ikke.
            if (existing.status == DoseStatus.TAKEN || existing.status == DoseStatus.SKIPPED) return
            existing
        } else {
            val id = db.doseLogDao().insert(
                DoseLog(
                    medId = med.med.id, doseTimeId = doseTimeId, scheduledAtMillis = scheduledAtMillis,
                    amount = doseTime.amount,
                )
            )
            // Reads the stored row back so log.id and nagCount come from the database.
            db.doseLogDao().getById(id)!!
        }

        postLock.withLock { postOccurrence(context, db, scheduledAtMillis) }
        // A reused log that has already been nagged MAX_REPEATS times gets the notification but no
        // new escalation.
        if (repeatReminders(context) && log.nagCount < MAX_REPEATS) {
            scheduler.armEscalation(log.id)
        }
    }

    private suspend fun escalate(context: Context, logId: Long) {
        val db = MedDatabase.get(context)
        val log = db.doseLogDao().getById(logId) ?: return
        if (log.status != DoseStatus.PENDING && log.status != DoseStatus.SNOOZED) return
        // Caps escalations per log: with MAX_REPEATS = 6, nagCount runs 1 through 6, and the sixth
        // escalation arms no further round.
        if (log.nagCount >= MAX_REPEATS) return
        // Ikke post varsel for en dose hvis tidspunkt ikke er kommet ennå.
        if (log.scheduledAtMillis > System.currentTimeMillis()) return
        val newCount = log.nagCount + 1
        // The count is saved before posting, so a failed post still uses up this round.
        db.doseLogDao().setNagCount(logId, newCount)
        postLock.withLock { postOccurrence(context, db, log.scheduledAtMillis) }
        // Neste runde legges først til etter at denne er postet.
        if (repeatReminders(context) && newCount < MAX_REPEATS) {
            AlarmScheduler(context).armEscalation(logId)
        }
    }

    /** Henter alle aktive doser ved dette tidspunktet og poster ETT samlet varsel. */
    private suspend fun postOccurrence(context: Context, db: MedDatabase, scheduledAtMillis: Long) {
        val logs = db.doseLogDao().getActiveAtOccurrence(scheduledAtMillis, MAX_REPEATS)
        // The id comes only from the scheduled time, so every medication due at the same moment
        // shares one notification, and reposting replaces it.
        val id = Notifications.doseNotificationId(scheduledAtMillis)
        // Logs whose medication no longer exists are dropped from the notification.
        val active = logs.mapNotNull { log -> db.medicationDao().getById(log.medId)?.let { it to log } }
        if (active.isEmpty()) {
            // Ingen aktive doser igjen ⇒ fjern varselet.
            Notifications.cancel(context, id)
        } else {
            Notifications.post(context, id, Notifications.buildDoseNotification(context, active, scheduledAtMillis))
        }
    }

    private fun repeatReminders(context: Context): Boolean = SettingsStore(context).repeatReminders

    companion object {
        const val EXTRA_DOSE_TIME_ID = "doseTimeId"
        const val EXTRA_SCHEDULED_AT = "scheduledAt"
        const val EXTRA_LOG_ID = "logId"

        private const val MAX_REPEATS = 6

        // Alarms of the same minute run at once; one read-and-post at a time lets the last post list them all.
        private val postLock = Mutex()
    }
}
