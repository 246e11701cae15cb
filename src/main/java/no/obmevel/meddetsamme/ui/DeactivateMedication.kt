/*
 * Marks a medication inactive, re-arms every alarm, then leaves the current screen, in that order.
 */
package no.obmevel.meddetsamme.ui

import android.content.Context
import no.obmevel.meddetsamme.alarm.AlarmScheduler
import no.obmevel.meddetsamme.data.MedDatabase

internal suspend inline fun deactivateMedication(db: MedDatabase, id: Long, context: Context, nav: Nav) {
    db.medicationDao().deactivate(id)
    AlarmScheduler(context).armAll()
    nav.pop() }
