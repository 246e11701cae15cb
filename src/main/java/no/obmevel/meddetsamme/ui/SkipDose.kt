/*
 * Skip callback for one dose. In a coroutine it calls ensureLog with the dose time id and
 * atMillis, then skips the returned log's id, after invoke has already returned.
 */
package no.obmevel.meddetsamme.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import no.obmevel.meddetsamme.domain.DoseActions

internal class SkipDose(
    private val scope: CoroutineScope,
    private val actions: DoseActions,
    private val dose: TodayDose,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val log = actions.ensureLog(dose.doseTime.id, dose.atMillis)
            actions.skip(log.id)
        }
    }
}
