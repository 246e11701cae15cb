/*
 * Routes taken, snooze and mute presses on the dose notification to DoseActions, using the
 * scheduled time carried in the intent. It first checks the extra and the action, then calls
 * goAsync so the broadcast stays open while an IO coroutine runs the matching call.
 */
package no.obmevel.meddetsamme.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.obmevel.meddetsamme.domain.DoseActions

/**
 * Handles the taken, snooze and mute actions on the dose-alarm notification.
 * The logic lives in DoseActions; this receiver just routes the notification action.
 */
class DoseActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val scheduledAt = intent.getLongExtra(EXTRA_SCHEDULED_AT, -1L)
        // getLongExtra returns -1 when the extra is absent, so a broadcast with no scheduled time
        // is ignored.
        if (scheduledAt < 0) return
        val action = intent.action ?: return

        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val doseActions = DoseActions(context)
                // An unknown action matches no branch and does nothing, but the broadcast is still
                // finished.
                when (action) {
                    ACTION_TAKEN -> doseActions.takeAll(scheduledAt)
                    ACTION_SNOOZE -> doseActions.snoozeAll(scheduledAt)
                    ACTION_MUTE -> doseActions.muteAll(scheduledAt)
                }
            } finally {
                // Runs even if a DoseActions call throws, so the broadcast is always released.
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_TAKEN = "no.obmevel.meddetsamme.action.TAKEN"
        const val ACTION_SNOOZE = "no.obmevel.meddetsamme.action.SNOOZE"
        const val ACTION_MUTE = "no.obmevel.meddetsamme.action.MUTE"
        const val EXTRA_SCHEDULED_AT = "scheduledAt"
    }
}
