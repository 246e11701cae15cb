/*
 * Inserts the dose time when existing is null, else updates it, and onSaved runs after either
 * branch.
 */
package no.obmevel.meddetsamme.ui

import no.obmevel.meddetsamme.data.DoseTime
import no.obmevel.meddetsamme.data.MedDatabase

internal suspend inline fun saveDoseTime(existing: DoseTime?, db: MedDatabase, dt: DoseTime, onSaved: () -> Unit) {
    if (existing == null) db.doseTimeDao().insert(dt) else db.doseTimeDao().update(dt); onSaved() }
