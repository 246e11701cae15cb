/*
 * Deletes the selected medication, re-arms alarms and pops the screen.
 */
package no.obmevel.meddetsamme.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import no.obmevel.meddetsamme.alarm.AlarmScheduler
import no.obmevel.meddetsamme.data.MedDatabase

internal suspend inline fun deleteMedication(context: Context, nav: Nav,
                         medId: MutableState<Long?>, db: MedDatabase) {
    // A null id skips the delete, but re-arming and popping still happen.
    medId.value?.let { db.medicationDao().delete(it) }
    AlarmScheduler(context).armAll()
    nav.pop() }
