/*
 * Renders one row of the dose history list from an index into a list of dose logs paired with
 * medicine names. The row shows a card with a status icon, the scheduled time, the name and the
 * status label. The scheduled time is formatted in the given zone. The class is itself the
 * composable item-content function, so a lazy list can take an instance wherever an item lambda is
 * expected. The card's accessibility text comes from LogContentDescription.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import no.obmevel.meddetsamme.R
import no.obmevel.meddetsamme.data.DoseLog
import no.obmevel.meddetsamme.data.DoseStatus

class HistoryItem(
    private val items: List<Pair<DoseLog, String>>,
    private val timeFmt: DateTimeFormatter,
    private val zone: ZoneId,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // The index must be below items.size, or the list lookup throws, so the list's item count
        // must match this list.
        val (log, medName) = items[i]
        // Epoch millis become a zoned time before formatting, so the clock time shown depends on
        // zone; 0 millis with pattern HH:mm in UTC gives 00:00.
        val time =
            timeFmt.format(
                Instant.ofEpochMilli(
                    log.scheduledAtMillis
                ).atZone(zone)
            )
        // Any status other than TAKEN gets the close icon and red tint.
        val taken = log.status == DoseStatus.TAKEN
        // Keyed on all three values, so a new semantics block is built only when one of them
        // changes.
        val cd =
            remember(time, medName, log) {
                LogContentDescription(time, medName, log)
            }
        Card(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .semantics(
                        mergeDescendants = true,
                        properties = cd,
                    ),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(if (taken) R.drawable.ic_check else R.drawable.ic_close),
                    contentDescription = null,
                    modifier = Modifier.padding(end = 12.dp),
                    tint = if (taken) takenGreen() else missedRed(),
                )
                Text(
                    text = time,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The weight gives the name all leftover width, which pushes the status label to
                // the row's end.
                Text(
                    text = medName,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(start = 12.dp).weight(1f),
                )
                Text(
                    text = log.status.historyLabel,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
