/*
 * Draws one row of a lazy list of today's doses. It reads the dose at the given index and builds
 * take and skip callbacks. When the dose has a log, it also builds snooze and undo callbacks, then
 * passes all of them to DoseCard. Each callback is cached in the composition and rebuilt only when
 * the scope, the actions or the dose (or its log) changes, so DoseCard gets the same objects
 * across recompositions unless an input moved. The whole body is skipped when the change bits show
 * that nothing it depends on needs redrawing.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import no.obmevel.meddetsamme.domain.DoseActions

class DoseItemContent(
    private val items: List<TodayDose>,
    private val scope: CoroutineScope,
    private val actions: DoseActions
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Change-tracking bits for the item scope and the index.
        var dirty = if ((changed and 6) == 0) {
            (if (composer.changed(itemScope)) 4 else 2) or changed
        } else {
            changed
        }
        // If the caller left the index bits empty, the composer is asked, which adds 32 when the
        // index changed and 16 when it did not.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }

        // The first argument is true unless the bits under mask 0x93 equal 146, meaning bits 2, 16
        // and 128 are set and bit 1 is clear. For example, dirty 146 or 402 masks to 146 and
        // allows skipping, while 148 (itemScope changed) masks to 144 and forces the body to run.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Throws if index is outside items.
            val dose = this.items[index]
            composer.startReplaceGroup(299720521)
            sourceInformation(
                composer,
                "CN(dose)*239@11063L226,245@11320L226,237@10991L860:TodayScreen.kt#slsm37"
            )

            // Remembered values are read back in the same order on every pass, so take must be
            // read before skip here. Reordering them or making one conditional would return the
            // other's cached object.
            sourceInformationMarkerStart(composer, -1929992576, "CC(remember):TodayScreen.kt#9igjgp")
            val takeInvalid = composer.changedInstance(this.scope) or
                composer.changedInstance(this.actions) or
                composer.changedInstance(dose)
            var takeValue = composer.rememberedValue()
            // Composer.Empty means nothing has been stored in this slot yet, as on the first
            // composition.
            if (takeInvalid || takeValue === Composer.Empty) {
                takeValue = TakeDose(this.scope, this.actions, dose)
                composer.updateRememberedValue(takeValue)
            }
            // The cast holds only because this slot only ever receives the TakeDose stored just
            // above.
            val take = takeValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -1929984352, "CC(remember):TodayScreen.kt#9igjgp")
            val skipInvalid = composer.changedInstance(this.scope) or
                composer.changedInstance(this.actions) or
                composer.changedInstance(dose)
            var skipValue = composer.rememberedValue()
            if (skipInvalid || skipValue === Composer.Empty) {
                skipValue = SkipDose(this.scope, this.actions, dose)
                composer.updateRememberedValue(skipValue)
            }
            val skip = skipValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            // Snooze needs an existing log, so it is null when dose.log is null. Each branch opens
            // a replace group with its own key, so the remembered slot exists only in the non-null
            // branch, and a switch between branches replaces the group instead of misreading
            // slots.
            val snooze = when (val log = dose.log) {
                null -> {
                    composer.startReplaceGroup(300290237)
                    composer.endReplaceGroup()
                    null
                }
                else -> {
                    composer.startReplaceGroup(300290238)
                    sourceInformation(composer, "*252@11626L43")
                    sourceInformationMarkerStart(composer, -367795001, "CC(remember):TodayScreen.kt#9igjgp")
                    val invalid = composer.changedInstance(this.scope) or
                        composer.changedInstance(this.actions) or
                        // The log is compared with changed, which uses equality, so an equal log
                        // in a new object keeps the cached action, while scope and actions must be
                        // the same instance.
                        composer.changed(log)
                    var value = composer.rememberedValue()
                    if (invalid || value === Composer.Empty) {
                        value = SnoozeLog(this.scope, this.actions, log)
                        composer.updateRememberedValue(value)
                    }
                    val snoozeAction = value as () -> Unit
                    sourceInformationMarkerEnd(composer)
                    composer.endReplaceGroup()
                    snoozeAction
                }
            }

            // Undo follows the same null and non-null grouping as snooze, with separate group
            // keys.
            val undo = when (val log = dose.log) {
                null -> {
                    composer.startReplaceGroup(300432031)
                    composer.endReplaceGroup()
                    null
                }
                else -> {
                    composer.startReplaceGroup(300432032)
                    sourceInformation(composer, "*255@11769L41")
                    sourceInformationMarkerStart(composer, 1511731620, "CC(remember):TodayScreen.kt#9igjgp")
                    val invalid = composer.changedInstance(this.scope) or
                        composer.changedInstance(this.actions) or
                        composer.changed(log)
                    var value = composer.rememberedValue()
                    if (invalid || value === Composer.Empty) {
                        value = UndoLog(this.scope, this.actions, log)
                        composer.updateRememberedValue(value)
                    }
                    val undoAction = value as () -> Unit
                    sourceInformationMarkerEnd(composer)
                    composer.endReplaceGroup()
                    undoAction
                }
            }

            // Passing 0 as the change flags gives DoseCard no hint that any argument is unchanged.
            DoseCard(dose, take, skip, snooze, undo, composer, 0)
            composer.endReplaceGroup()
            // Closes the trace event opened above, only when tracing is active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Leaves whatever this group drew last time in place.
            composer.skipToGroupEnd()
        }
    }
}
