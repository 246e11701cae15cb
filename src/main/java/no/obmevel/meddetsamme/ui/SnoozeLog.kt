/*
 * Snooze callback for a dose that already has a log. It launches actions.snooze with that log's id
 * and returns without waiting.
 */
package no.obmevel.meddetsamme.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import no.obmevel.meddetsamme.data.DoseLog
import no.obmevel.meddetsamme.domain.DoseActions

internal class SnoozeLog(
    private val scope: CoroutineScope,
    private val actions: DoseActions,
    private val log: DoseLog,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            actions.snooze(log.id)
        }
    }
}
