/*
 * Shows the stored inventory as a live list read from the database, with a back button, an add
 * button and one row per item. The list is collected from a Flow, so each new emission recomposes
 * the screen. The add button pushes the ItemEdit screen with null, and the rows themselves are
 * built by InventoryItemContent.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import no.obmevel.meddetsamme.data.MedDatabase
import no.obmevel.meddetsamme.domain.ScheduleText

/**
 * Lagerliste: viser varene, med knapp for ny vare og trykk for å redigere.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InventoryScreen(nav: Nav) {
    val context = LocalContext.current
    // remember keeps the same database handle across recompositions, so MedDatabase.get runs once
    // while this screen stays in the composition.
    val db = remember { MedDatabase.get(context) }
    // This scope is cancelled when the screen leaves the composition. It is handed to the row
    // builder below.
    val scope = rememberCoroutineScope()
    // Until the Flow first emits, items is the empty initial list. So the empty-state text can
    // show briefly even when the table has rows.
    val items by db.inventoryDao().observeAll().collectAsState(initial = emptyList())

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Beholdning") },
                navigationIcon = {
                    IconButton(onClick = { nav.pop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Tilbake") }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("Ny vare") },
                icon = { Icon(Icons.Filled.Add, null) },
                onClick = { nav.push(Screen.ItemEdit(null)) },
                modifier = Modifier.semantics { contentDescription = "Legg til ny lagervare" },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With zero items, this placeholder is the only entry, because the items call below
            // then adds 0 rows.
            if (items.isEmpty()) {
                item {
                    Text(
                        "Ingen varer enda. Trykk Ny vare for å legge til det du har hjemme.",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(vertical = 24.dp),
                    )
                }
            }
            // This is rebuilt on every recomposition, so it always sees the current list, database
            // and scope.
            val row = InventoryItemContent(items, nav, scope, db)
            // Keying by id keeps each row's state tied to its item when the list reorders. Compose
            // throws if two items share an id.
            items(items.size, key = { items[it].id }) { i -> row(this, i) }
        }
    }
}
