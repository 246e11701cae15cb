/*
 * Sorts dose logs latest scheduled time first by comparing b against a.
 */
package no.obmevel.meddetsamme.ui

import no.obmevel.meddetsamme.data.DoseLog

class ScheduledAtDescending : Comparator<DoseLog> {
    override fun compare(
        a: DoseLog,
        b: DoseLog,
    ): Int = compareValues(b.scheduledAtMillis, a.scheduledAtMillis)
}
