/*
 * Turns each emitted pair of medications and dose logs into today's sorted dose list and its
 * warnings, and writes both into Compose state. For each medication it loads dose times from the
 * database, expands them into today's occurrences, attaches any matching log and adds to its
 * item's daily consumption. Stock and prescription warnings are then checked once per distinct
 * item.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.runtime.MutableState

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.flow.FlowCollector

import no.obmevel.meddetsamme.data.DoseLog
import no.obmevel.meddetsamme.data.MedDatabase
import no.obmevel.meddetsamme.data.MedWithItem
import no.obmevel.meddetsamme.domain.ScheduleEngine
import no.obmevel.meddetsamme.domain.ScheduleText

// ---------------- Dagsvisning ----------------
internal class TodayScreenCollector(
    private val db: MedDatabase,
    private val today: LocalDate,
    private val zone: ZoneId,
    private val dosesState: MutableState<List<TodayDose>>,
    private val warningsState: MutableState<List<String>>,
) : FlowCollector<Pair<List<MedWithItem>, List<DoseLog>>> {
    override suspend fun emit(value: Pair<List<MedWithItem>, List<DoseLog>>) {
        val (meds, logs) = value
        val doses = mutableListOf<TodayDose>()
        val warnings = mutableListOf<String>()
        val dailyByItem = mutableMapOf<Long, Double>()
        for (mw in meds) {
            val times = db.doseTimeDao().getForMed(mw.med.id)
            for ((dt, at) in ScheduleEngine.occurrencesOn(times, today)) {
                val millis = at.atZone(zone).toInstant().toEpochMilli()
                // A log matches only on exact equality of dose time id and of millis computed with
                // the given zone; if nothing matches, the log is null.
                val doseLog = logs.firstOrNull { it.doseTimeId == dt.id && it.scheduledAtMillis == millis }
                doses += TodayDose(mw, dt, at, doseLog)
            }
            // Several medications can share one item, so their consumption is summed; for example,
            // 1.0 and 0.5 give 1.5 for that item.
            dailyByItem.merge(mw.item.id, ScheduleEngine.dailyConsumption(times, today)) { a, b -> a + b }
        }
        for (item in meds.map { it.item }.distinctBy { it.id }) {
            val daily = dailyByItem[item.id] ?: 0.0
            if (ScheduleEngine.needsRefill(item.stockUnits, daily, item.lowStockLeadDays)) {
                // A null supply estimate is shown as 0 days.
                val days = ScheduleEngine.daysOfSupply(item.stockUnits, daily)?.toInt() ?: 0
                warnings += "${item.name}: lager for ${ScheduleText.daysCount(days)}"
            }
            if (ScheduleEngine.needsRenewal(item.rxExpiryEpochDay, today)) {
                warnings += "${item.name}: resept må fornyes"
            }
        }
        dosesState.value = doses.sortedBy { it.at }
        warningsState.value = warnings
    }
}
