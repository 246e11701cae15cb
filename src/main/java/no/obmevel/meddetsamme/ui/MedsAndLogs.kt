package no.obmevel.meddetsamme.ui

import no.obmevel.meddetsamme.data.DoseLog
import no.obmevel.meddetsamme.data.MedWithItem

/**
 * Kombinerer medisin-listen og dose-loggen til et par.
 */
internal suspend fun zipMedsAndLogs(
    meds: List<MedWithItem>,
    logs: List<DoseLog>,
): Pair<List<MedWithItem>, List<DoseLog>> = meds to logs
