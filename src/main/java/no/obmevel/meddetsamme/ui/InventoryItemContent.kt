/*
 * Renders one row of the inventory list as a card. The class is a composable function object that
 * a lazy list can call with its item scope and row index. It looks the item up by index and builds
 * the card. Its callbacks come from the top-level factory functions, and each is wrapped in
 * `remember` keyed on its inputs, so the same lambda is reused across recompositions until an
 * input changes. Tapping the card pushes the item's edit screen onto `nav`. The package button
 * launches a coroutine on `coroutineScope` that calls `addStock` on the inventory DAO.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import kotlinx.coroutines.launch
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import no.obmevel.meddetsamme.data.InventoryItem
import no.obmevel.meddetsamme.data.MedDatabase
import no.obmevel.meddetsamme.domain.ScheduleText

/** Card row for one inventory item: form, name, stock and an optional package-size button. */
internal class InventoryItemContent(
    private val items: List<InventoryItem>,
    private val nav: Nav,
    private val coroutineScope: CoroutineScope,
    private val database: MedDatabase,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // `index` must lie within `items`, or `items[index]` throws, so the list must be given
        // exactly `items.size` rows.
        val item = items[index]
        // `mergeDescendants` folds the card's texts and button into one accessibility node, which
        // is why `semanticsAction` builds a single description for the whole card.
        val modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(nav, item) { openItemAction(nav, item) })
                .semantics(
                    mergeDescendants = true,
                    properties = remember(item) { semanticsAction(item) },
                )

        Card(modifier = modifier) {
            Row(
                modifier = Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FormAvatar(item.form)
                Column(
                    modifier = Modifier.padding(start = 12.dp).weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // `trim` drops the joining space when `strength` is blank, so no trailing
                    // space shows after the name.
                    Text(
                        (item.name + " " + item.strength).trim(),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Stock of zero or below is shown in the error colour. For example, 0.0 and
                    // -1.0 both turn red, while 0.5 uses the normal variant colour.
                    Text(
                        ScheduleText.amountText(item.stockUnits, item.unit),
                        style = MaterialTheme.typography.bodyMedium,
                        color =
                            if (item.stockUnits <= 0) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                    )
                }
                // The button appears only when `packageSize` is non-null, and `n` is the units
                // added per tap.
                item.packageSize?.let { n ->
                    TextButton(
                        onClick =
                            remember(coroutineScope, database, item, n) {
                                // The DAO call runs in a launched coroutine, so the click returns
                                // at once. Because `item` is a remember key, a changed item gives
                                // a fresh lambda that uses the new `id`.
                                packageSizeAction(coroutineScope, database, item, n)
                            },
                        content = { Text("+1 pakke") },
                    )
                }
            }
        }
    }
}

/** Opens the item's edit screen. */
internal fun openItemAction(nav: Nav, item: InventoryItem): () -> Unit = { nav.push(Screen.ItemEdit(item.id)) }

/** One spoken description for the merged card: name, form, stock. */
internal fun semanticsAction(item: InventoryItem): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = "${item.name} ${item.strength}, ${FORM_LABELS[item.form]}, " +
        "${ScheduleText.amountText(item.stockUnits, item.unit)} på lager. Trykk for å redigere."
}

/** Adds one package of [packageSize] units to the item's stock. */
internal fun packageSizeAction(
    scope: CoroutineScope,
    database: MedDatabase,
    item: InventoryItem,
    packageSize: Double,
): () -> Unit = { scope.launch { database.inventoryDao().addStock(item.id, packageSize) } }
