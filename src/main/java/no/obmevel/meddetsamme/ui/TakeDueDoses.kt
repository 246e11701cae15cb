/*
 * Marks each due dose as taken, first making sure a log exists for its dose time and scheduled
 * instant.
 */
package no.obmevel.meddetsamme.ui

import no.obmevel.meddetsamme.domain.DoseActions

internal suspend fun takeDueDoses(
    dueNow: List<TodayDose>,
    actions: DoseActions,
) {
    for (dose in dueNow) {
        val log = actions.ensureLog(dose.doseTime.id, dose.atMillis)
        actions.take(log.id)
    }
}
