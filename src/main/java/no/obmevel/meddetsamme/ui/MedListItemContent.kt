/*
 * Draws the card for the med at a list index, with a line showing its stock amount, and opens that
 * med's edit screen when tapped.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import no.obmevel.meddetsamme.data.MedWithItem
import no.obmevel.meddetsamme.domain.ScheduleText

internal class MedListItemContent(
    private val items: List<MedWithItem>,
    private val nav: Nav,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The lookup is by position, so the index must lie within items' bounds.
        val m = items[index]
        MedCard(m, "Lager: ${ScheduleText.amountText(m.item.stockUnits, m.item.unit)}") { nav.push(Screen.MedEdit(m.med.id)) }
    }
}
