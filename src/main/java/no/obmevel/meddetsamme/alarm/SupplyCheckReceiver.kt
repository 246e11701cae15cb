/*
 * On each broadcast, this receiver checks supply, prescription expiry and seasonal timing for
 * every active medication off the main thread. It loads each medication's dose times once.
 * Medications are grouped by their shared stock item, and each group's forecast daily use drives
 * one combined low-stock notification and one prescription notification. Each medication also gets
 * its own seasonal notification, posted or cancelled. The next check is always re-armed after the
 * run, whether it succeeds or fails.
 */
package no.obmevel.meddetsamme.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.obmevel.meddetsamme.data.DoseTime
import no.obmevel.meddetsamme.data.MedDatabase
import no.obmevel.meddetsamme.domain.ScheduleEngine
import no.obmevel.meddetsamme.domain.ScheduleText
import no.obmevel.meddetsamme.notify.Notifications

/**
 * Daglig sjekk av lager og resept-utløp. Summerer dagsforbruket for hvert
 * aktivt medikament ut fra dets doseringstidspunkter. Planlegges via
 * [AlarmScheduler.armSupplyCheck].
 *
 * Sesong-sjekk kjøres også her.
 */
class SupplyCheckReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive past onReceive's return, so the coroutine has time to
        // finish; finish() must be called exactly once, which the finally block guarantees.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                check(context)
            } finally {
                // Re-arming sits in finally so the daily chain continues even when check throws;
                // it runs before finish() so the alarm is scheduled while the receiver is still
                // alive.
                AlarmScheduler(context).armSupplyCheck()
                pending.finish()
            }
        }
    }

    private suspend fun check(context: Context) {
        val db = MedDatabase.get(context)
        val today = LocalDate.now()
        val lowMeds = mutableListOf<String>()
        val expiringMeds = mutableListOf<String>()

        val all = db.medicationDao().getActive()
        // Dose times are fetched once per medication and reused by both the stock pass and the
        // season pass below.
        val times = all.associate { it.med.id to db.doseTimeDao().getForMed(it.med.id) }

        // Lager er per beholdning, men forbruket er summert på tvers av
        // beslektede doseringer (f.eks. 2 standard + 1 ekstra = 3, ikke 2).
        all.groupBy { it.item.id }.forEach { (_, group) ->
            val item = group.first().item
            val dailyForecast = group.sumOf { ScheduleEngine.dailyConsumption(times[it.med.id].orEmpty(), today) }
            if (ScheduleEngine.needsRefill(item.stockUnits, dailyForecast, item.lowStockLeadDays)) {
                // A null supply estimate is reported as 0 days.
                val days = ScheduleEngine.daysOfSupply(item.stockUnits, dailyForecast)?.toInt() ?: 0
                lowMeds += "${item.name}: lager for ${ScheduleText.daysCount(days)}"
            }
            if (ScheduleEngine.needsRenewal(item.rxExpiryEpochDay, today, RX_LEAD_DAYS)) {
                // An expiry day strictly before today counts as expired; expiry exactly today
                // still reads as "must be renewed".
                val expired = item.rxExpiryEpochDay!! < today.toEpochDay()
                expiringMeds += if (expired) {
                    "${item.name}: resept utløpt"
                } else {
                    "${item.name}: resept må fornyes"
                }
            }
        }

        // The season check runs per medication rather than per stock item, because its
        // notification id is derived from the medication id.
        all.forEach { m ->
            checkSeason(context, m.displayName, m.med.id, times[m.med.id].orEmpty(), today)
        }

        // Varsel-id for lav lagerbeholdning
        if (lowMeds.isNotEmpty()) {
            Notifications.post(
                context, Notifications.SUPPLY_NOTIFICATION_ID,
                Notifications.buildLowStockNotification(context, lowMeds)
            )
        } else {
            // Cancelling when nothing is low clears a notification left over from an earlier run
            // once stock is restored.
            Notifications.cancel(context, Notifications.SUPPLY_NOTIFICATION_ID)
        }
        // Varsel-id for resept-utløp
        if (expiringMeds.isNotEmpty()) {
            Notifications.post(
                context, Notifications.RX_NOTIFICATION_ID,
                Notifications.buildRxNotification(context, expiringMeds)
            )
        } else {
            Notifications.cancel(context, Notifications.RX_NOTIFICATION_ID)
        }
    }

    /**
     * Tre tilstander: utenfor sesong blir det et varsel når starta
     * nærmer seg; i sesong et varsel når sluttdatoen nærmer seg; ellers ingen.
     */
    private fun checkSeason(
        context: Context, name: String, medId: Long,
        times: List<DoseTime>, today: LocalDate
    ) {
        val id = Notifications.seasonNotificationId(medId)
        // Non-seasonal schedules cancel any season notification left from when the schedule was
        // seasonal.
        if (!ScheduleEngine.isSeasonal(times)) {
            Notifications.cancel(context, id)
            return
        }
        if (ScheduleEngine.inSeasonNow(times, today)) {
            val sluttdato = ScheduleEngine.currentSeasonEnd(times, today)
            // A missing end date becomes Long.MAX_VALUE, which falls outside the lead window, so
            // control reaches the cancel at the bottom.
            val daysLeft = if (sluttdato == null) Long.MAX_VALUE
                else ChronoUnit.DAYS.between(today, sluttdato)
            // With a lead of 5, an end 5 days away posts and 6 days away does not; a negative
            // count (end already passed) also skips posting.
            if (daysLeft in 0..SEASON_END_LEAD_DAYS) {
                val text = "Sesongen er snart over (${sluttdato?.let { ScheduleText.dateLabel(it) }}). " +
                        "Fortsatt plaget? Forleng to uker."
                Notifications.post(context, id,
                    Notifications.buildSeasonNotification(context, medId, name, text, starting = false))
                return
            }
        } else {
            val start = ScheduleEngine.nextSeasonStart(times, today)
            val daysToStart = if (start == null) Long.MAX_VALUE
                else ChronoUnit.DAYS.between(today, start)
            if (daysToStart in 0..SEASON_START_LEAD_DAYS) {
                // start!! cannot fail here, because a null start gives Long.MAX_VALUE, which never
                // falls in the window.
                val text = "Sesongen nærmer seg (fra ${ScheduleText.dateLabel(start!!)}). Vil du starte nå?"
                Notifications.post(context, id,
                    Notifications.buildSeasonNotification(context, medId, name, text, starting = true))
                return
            }
        }
        // Reached when no branch posted, so a stale season notification is removed.
        Notifications.cancel(context, id)  // verken nært start eller nært slutt
    }

    private companion object {
        const val RX_LEAD_DAYS = 7
        const val SEASON_START_LEAD_DAYS = 7L
        const val SEASON_END_LEAD_DAYS = 5L
    }
}
