/*
 * Applies a season notification action to every seasonal dose time of one medication, then
 * dismisses that notification and re-arms alarms. onReceive checks the medication id and the
 * action, then runs handle on an IO coroutine under goAsync. handle rewrites each time's start or
 * end epoch day through the DAO, and only after the loop cancels the notification and calls
 * armAll, so the alarms follow the new windows.
 */
package no.obmevel.meddetsamme.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.obmevel.meddetsamme.data.MedDatabase
import no.obmevel.meddetsamme.notify.Notifications

/**
 * Handles actions on the season notification:
 *  - start now: each seasonal dose time's date window starts today, before its season.
 *  - extend: the date window ends EXTEND_DAYS days from today, past its season end.
 */
class SeasonActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val medId = intent.getLongExtra(EXTRA_MED_ID, -1L)
        if (medId < 0) return
        val action = intent.action ?: return

        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                handle(context, action, medId)
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun handle(context: Context, action: String, medId: Long) {
        val dao = MedDatabase.get(context).doseTimeDao()
        val today = LocalDate.now().toEpochDay()

        // A time counts as seasonal only when both season bounds are positive; the others are left
        // unchanged.
        for (time in dao.getForMed(medId).filter { it.seasonStartMmdd > 0 && it.seasonEndMmdd > 0 }) {
            // An unknown action returns at the first seasonal time, which skips the cancel and the
            // re-arm. With no seasonal times the loop body never runs, so both steps still happen.
            when (action) {
                ACTION_START_NOW -> dao.update(time.copy(startEpochDay = today))
                ACTION_EXTEND ->
                    dao.update(time.copy(endEpochDay = today + EXTEND_DAYS))
                else -> return
            }
        }
        Notifications.cancel(context, Notifications.seasonNotificationId(medId))
        AlarmScheduler(context).armAll()
    }

    companion object {
        const val ACTION_START_NOW = "no.obmevel.meddetsamme.action.SEASON_START_NOW"
        const val ACTION_EXTEND = "no.obmevel.meddetsamme.action.SEASON_EXTEND"
        const val EXTRA_MED_ID = "medId"
        const val EXTEND_DAYS = 14L
    }
}
