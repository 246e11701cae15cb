/*
 * Builds a history row's screen-reader text from its formatted time, medicine name and status
 * label.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import no.obmevel.meddetsamme.data.DoseLog

internal class LogContentDescription(
    private val time: String,
    private val medName: String,
    private val log: DoseLog,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // The parts follow the visible row order: time, name, then status.
        receiver.contentDescription = "$time, $medName, ${log.status.historyLabel}"
    }
}
