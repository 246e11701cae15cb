/*
 * Shows the active medications as a list with a separate section for medications that are seasonal
 * and currently out of season, and opens the edit screen from the floating button. MedListScreen
 * observes active rows from the database, loads each one's dose times, splits the list by season
 * and hands each half to its row builder. MedCard draws one tappable card, read by screen readers
 * as a single description.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import no.obmevel.meddetsamme.data.DoseTime
import no.obmevel.meddetsamme.data.MedDatabase
import no.obmevel.meddetsamme.data.MedWithItem
import no.obmevel.meddetsamme.domain.ScheduleEngine

@Composable
fun MedListScreen(nav: Nav) {
    val ctx = LocalContext.current
    // The database handle is created once and kept across recompositions, so it is not fetched
    // again on each redraw.
    val db = remember { MedDatabase.get(ctx) }
    // The list starts empty and updates whenever the observed query emits.
    val meds by db.medicationDao().observeActive().collectAsState(initial = emptyList())
    val doseTimesByMedState = remember { mutableStateOf(mapOf<Long, List<DoseTime>>()) }
    var doseTimesByMed by doseTimesByMedState
    LaunchedEffect(meds) {
        // This reloads all dose times whenever the medication list changes. Until it finishes, the
        // map is empty, so no medication counts as out of season and all of them appear in the
        // main section.
        doseTimesByMed = meds.associate { it.med.id to db.doseTimeDao().getForMed(it.med.id) }
    }
    // The date is read again on each recomposition, so the split follows the current day.
    val today = LocalDate.now()
    // Sesongmeds flyttes til egen seksjon nederst når de er ute av sesong.
    val outOfSeasonIds = meds.filter { item ->
        val dt = doseTimesByMed[item.med.id].orEmpty()
        // A medication is moved only if its dose times mark it as seasonal and today falls outside
        // its season. Non-seasonal medications always stay in the main section.
        ScheduleEngine.isSeasonal(dt) && !ScheduleEngine.inSeasonNow(dt, today)
    }.map { it.med.id }.toSet()
    val activeNonSeasonal = meds.filter { it.med.id !in outOfSeasonIds }
    val seasonal = meds.filter { it.med.id in outOfSeasonIds }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Medisiner") },
                navigationIcon = {
                    IconButton(onClick = { nav.pop() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Tilbake")
                    }
                }
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { nav.push(Screen.MedEdit(null)) },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                text = { Text("Ny medisin") },
                modifier = Modifier.semantics { contentDescription = "Legg til ny medisin" },
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The empty-list message is shown above the sections; both sections then have zero
            // rows.
            if (meds.isEmpty()) {
                item { Text("Ingen medisiner ennå.") }
            }
            val row = MedListItemContent(activeNonSeasonal, nav)
            // Rows are keyed by medication id, so a row keeps its identity when the list reorders.
            // Lazy list keys must be unique, so each id may appear only once.
            items(activeNonSeasonal.size, key = { activeNonSeasonal[it].med.id }) { i -> row(this, i) }
            if (seasonal.isNotEmpty()) {
                // The heading and its rows are added only when at least one medication is out of
                // season.
                item { Text("Utenfor sesong", style = MaterialTheme.typography.titleSmall) }
                val seasonRow = MedListSeasonItemContent(seasonal, today, nav, doseTimesByMedState)
                items(seasonal.size, key = { seasonal[it].med.id }) { i -> seasonRow(this, i) }
            }
        }
    }
}

@Composable
internal fun MedCard(med: MedWithItem, subtitle: String, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                // The spoken text combines the name, the form label and the subtitle, followed by
                // a hint that a tap opens editing.
                contentDescription = "${med.displayName}, ${FORM_LABELS[med.item.form]}, $subtitle. Trykk for å redigere."
            }
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            FormAvatar(form = med.item.form)
            // A weight of 1 lets the text column fill the row width that the avatar leaves free.
            Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
                Text(med.displayName, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
