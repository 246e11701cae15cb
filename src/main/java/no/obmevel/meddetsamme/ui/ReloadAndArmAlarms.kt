/*
 * Refreshes the dose-time list held in state for the medication id, then re-arms every alarm only
 * after the reload call has returned.
 */
package no.obmevel.meddetsamme.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import no.obmevel.meddetsamme.alarm.AlarmScheduler
import no.obmevel.meddetsamme.data.DoseTime
import no.obmevel.meddetsamme.data.MedDatabase

internal suspend inline fun reloadAndArmAlarms(context: Context, medId: MutableState<Long?>, db: MedDatabase,
                      doseTimes: MutableState<List<DoseTime>>) {
    reloadDoseTimes(medId, db, doseTimes)
    AlarmScheduler(context).armAll() }
