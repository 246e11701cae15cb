/*
 * Inserts each taper row in order, then calls onSaved once, even for an empty list.
 */
package no.obmevel.meddetsamme.ui

import no.obmevel.meddetsamme.data.DoseTime
import no.obmevel.meddetsamme.data.MedDatabase

internal suspend inline fun saveTaper(rows: List<DoseTime>, onSaved: () -> Unit, db: MedDatabase) {
    rows.forEach {
        db.doseTimeDao().insert(it)
    }
    onSaved()
}
