/*
 * Draws the card for one med at a list index, with a status line that names the date its next
 * season starts when the schedule gives one. Dose times come from shared mutable state keyed by
 * med id. Reading its value during composition lets the card recompose when that state changes.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import no.obmevel.meddetsamme.data.DoseTime
import no.obmevel.meddetsamme.data.MedWithItem
import no.obmevel.meddetsamme.domain.ScheduleEngine
import no.obmevel.meddetsamme.domain.ScheduleText

internal class MedListSeasonItemContent(
    private val items: List<MedWithItem>,
    private val today: LocalDate,
    private val nav: Nav,
    private val doseTimesByMedState: MutableState<Map<Long, List<DoseTime>>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // A med with no entry in the map counts as having no dose times.
        val next = ScheduleEngine.nextSeasonStart(doseTimesByMedState.value[m.med.id] ?: emptyList(), today)
        val line = if (next == null) "Hviler utenom sesong"
        else "Hviler · neste sesong fra ${ScheduleText.dateLabel(next)}"
        MedCard(m, line) { nav.push(Screen.MedEdit(m.med.id)) }
    }
}
