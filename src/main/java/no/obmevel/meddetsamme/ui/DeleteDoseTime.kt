/*
 * Deletes one dose time by its id, then runs the caller's change callback.
 */
package no.obmevel.meddetsamme.ui

import no.obmevel.meddetsamme.data.DoseTime
import no.obmevel.meddetsamme.data.MedDatabase

internal suspend inline fun deleteDoseTime(db: MedDatabase, dt: DoseTime, onChanged: () -> Unit) {
    db.doseTimeDao().delete(dt.id); onChanged() }
