/*
 * Shows the last 30 days of dose logs as 7- and 30-day adherence figures followed by the doses
 * grouped by local day, newest first. One LaunchedEffect loads medications and logs from the
 * database, computes both adherence values through ScheduleEngine and fills the grouped list; the
 * LazyColumn then renders from those three states. Before loading finishes, the card shows dashes
 * and the empty-history text is visible.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import no.obmevel.meddetsamme.data.DoseLog
import no.obmevel.meddetsamme.data.DoseStatus
import no.obmevel.meddetsamme.data.MedDatabase
import no.obmevel.meddetsamme.domain.ScheduleEngine

/**
 * Window length in days; being Long keeps 30 × 86,400,000 = 2,592,000,000 ms from overflowing Int.
 */
private const val HISTORY_DAYS = 30L

// In the history a dose that is still pending counts as not taken.
internal val DoseStatus.historyLabel: String
    get() = if (this == DoseStatus.PENDING) "Ikke tatt" else label

/** Tint of a taken dose's check mark. */
internal fun takenGreen(): Color = Color(0xFF2E7D32)

/** Tint of a missed, skipped or snoozed dose's cross. */
internal fun missedRed(): Color = Color(0xFFC62828)

/**
 * Back navigation calls nav.pop(); the data is loaded once when the screen enters composition and
 * is not refreshed while it stays shown.
 */
@Composable
fun HistoryScreen(nav: Nav) {
    val ctx = LocalContext.current
    // Remembered so the database lookup is not repeated on every recomposition.
    val db = remember { MedDatabase.get(ctx) }
    val zone = ZoneId.systemDefault()

    // Each entry pairs a local day with that day's logs, each paired with the medication's display
    // name.
    val grouped = remember { mutableStateOf<List<Pair<LocalDate, List<Pair<DoseLog, String>>>>>(emptyList()) }
    val adherence7 = remember { mutableStateOf<Int?>(null) }
    val adherence30 = remember { mutableStateOf<Int?>(null) }

    LaunchedEffect(Unit) {
        val now = System.currentTimeMillis()
        val from = now - HISTORY_DAYS * 24 * 3600_000
        // Logs whose medId is missing from this map are shown as "Slettet medisin".
        val meds = db.medicationDao().getAllWithItems().associate { it.med.id to it.displayName }
        val logs = db.doseLogDao().getRange(from, now)
        adherence30.value = ScheduleEngine.adherencePercent(logs)
        // Int arithmetic: 604,800,000 stays below Int.MAX_VALUE before being widened for the Long
        // subtraction.
        val weekFrom = now - 7 * 24 * 3600_000
        // The 7-day figure reuses the 30-day logs filtered by scheduled time instead of querying
        // again.
        adherence7.value = ScheduleEngine.adherencePercent(logs.filter {
            it.scheduledAtMillis >= weekFrom
        })

        // Sorting before groupBy matters because groupBy keeps keys in first-seen order, so both
        // days and the doses within a day end up newest first. Days are cut in the system zone, so
        // a dose near midnight lands on its local date.
        grouped.value = logs.sortedByDescending { it.scheduledAtMillis }
            .groupBy { Instant.ofEpochMilli(it.scheduledAtMillis).atZone(zone).toLocalDate() }
            .map { (date, entries) ->
                date to entries.map { log -> log to (meds[log.medId] ?: "Slettet medisin") }
            }
    }

    // Bokmål weekday and month names, e.g. "mandag 3. mars".
    val dateFmt = remember {
        DateTimeFormatter.ofPattern("EEEE d. MMMM", Locale.forLanguageTag("nb"))
    }
    val timeFmt = remember { DateTimeFormatter.ofPattern("HH:mm") }

    Scaffold(topBar = { TopAppBar(
        title = {},
        navigationIcon = { IconButton(onClick = { nav.pop() }) { BackIcon() } }
    ) }) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                // The summary card is always the first item, even with no history.
                Card(
                    modifier = Modifier.fillMaxWidth()
                        .semantics(mergeDescendants = true) {
                            // A null percentage is spoken as "no data" rather than a number.
                            val p7 = adherence7.value?.let { "$it prosent siste 7 dager" } ?: "ingen data siste 7 dager"
                            val p30 = adherence30.value?.let { "$it prosent siste 30 dager" } ?: "ingen data siste 30 dager"
                            contentDescription = "Etterlevelse: $p7, $p30"
                        },
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                        contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                ) {
                    // Equal weights give the two stats the same width.
                    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                        AdherenceStat("Siste 7 dager", adherence7.value, Modifier.weight(1f))
                        AdherenceStat("Siste 30 dager", adherence30.value, Modifier.weight(1f))
                    }
                }
            }

            // Shown below the card both before loading completes and when the window has no logs.
            if (grouped.value.isEmpty()) {
                item {
                    Text("Ingen historikk ennå.")
                }
            }

            for ((date, entries) in grouped.value) {
                // A String key, so a day never shares its key with a dose log's Long id.
                item(key = "day ${date.toEpochDay()}") {
                    // Capitalises the lowercase weekday, turning "mandag 3. mars" into "Mandag 3.
                    // mars".
                    val label = dateFmt.format(date).replaceFirstChar { ch -> ch.uppercase() }
                    Text(
                        label,
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(top = 10.dp, bottom = 2.dp)
                    )
                }
                // Built once per day so the index i passed to row refers into this day's entries.
                val row = HistoryItem(entries, timeFmt, zone)
                // Keyed by dose log id so rows keep their identity when the list changes.
                items(entries.size, key = { entries[it].first.id }) { i -> row(this, i) }
            }
        }
    }
}

/**
 * Shows the percentage followed by " %", or an en dash when pct is null.
 */
@Composable
private fun AdherenceStat(label: String, pct: Int?, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            pct?.let { "$it %" } ?: "\u2013",
            style = MaterialTheme.typography.headlineMedium
        )
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}
