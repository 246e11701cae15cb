/*
 * Shows a screen that creates a new inventory item when itemId is null, or edits the stored one
 * when an id is given. An ItemFormState, remembered across recompositions, holds the form: it is
 * filled from the database, edited through InventoryItemForm, and turned into an item by buildItem
 * when saving. Saving inserts or updates the item, then pops the navigation stack. Deleting first
 * counts medicines that reference the item. Two boolean flags then choose between a blocking
 * dialog and a confirmation dialog, which are drawn after the Scaffold.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import no.obmevel.meddetsamme.data.MedDatabase

@Composable
fun ItemEditScreen(nav: Nav, itemId: Long?) {
    val context = LocalContext.current
    // remember keeps the result of MedDatabase.get, so it is looked up only once while this screen
    // stays composed, not on every recomposition.
    val database = remember { MedDatabase.get(context) }
    val scope = rememberCoroutineScope()
    val state = remember { ItemFormState() }
    var confirmDelete by remember { mutableStateOf(false) }
    var deleteBlocked by remember { mutableStateOf(false) }

    // Keyed on itemId, so the load runs again if the id changes. A null id leaves the form at its
    // defaults. If getById finds no row, loadFrom is not called and the form stays unchanged.
    LaunchedEffect(itemId) {
        if (itemId != null) database.inventoryDao().getById(itemId)?.let(state::loadFrom)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (itemId == null) "Ny lagervare" else "Rediger lagervare") },
                navigationIcon = { IconButton(onClick = { nav.pop() }) { BackIcon() } },
            )
        }
    ) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            InventoryItemForm(state)
            // The lookup button only appears once a non-blank name exists, so
            // felleskatalogenIntent is never called with an empty name.
            if (state.name.isNotBlank()) {
                TextButton(
                    onClick = { context.startActivity(felleskatalogenIntent(state.name)) },
                    modifier = Modifier.fillMaxWidth().semantics {
                        contentDescription =
                            "Slå opp ${state.name} i Felleskatalogen. Åpner nettleseren."
                    },
                ) { Text("🔍  Slå opp på fellesKatalogen (Felleskatalogen)") }
            }
            // If buildItem returns null, the click does nothing and nothing is written. New items
            // pass id 0 to buildItem; edits pass the existing id so update targets that row.
            Button(onClick = {
                val item = state.buildItem(itemId ?: 0) ?: return@Button
                scope.launch {
                    if (itemId == null) database.inventoryDao().insert(item)
                    else database.inventoryDao().update(item)
                    // Runs only after the insert or update call returns, so the screen closes
                    // after the write has finished.
                    nav.pop()
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Lagre") }
            if (itemId != null) {
                TextButton(
                    onClick = {
                        // Items still referenced by medicines may not be deleted
                        scope.launch {
                            // The count is queried inside the coroutine, off the click handler.
                            // For example, a count of 2 sets deleteBlocked and shows the blocking
                            // dialog, while 0 sets confirmDelete and asks for confirmation.
                            if (database.inventoryDao().referencingMedCount(itemId) > 0) deleteBlocked = true
                            else confirmDelete = true
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Slett lagervare") }
            }
        }
    }
    // Both dialogs sit outside the Scaffold and show whenever their flag is true. Dismissing one
    // only clears its flag.
    if (deleteBlocked) {
        AlertDialog(
            onDismissRequest = { deleteBlocked = false },
            confirmButton = { TextButton(onClick = { deleteBlocked = false }) { Text("OK") } },
            title = { Text("Kan ikke slette") },
            text = { Text("Fjern eller endre medisinene som bruker denne lagerposten først.") },
        )
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = {
                confirmDelete = false
                scope.launch { itemId?.let { database.inventoryDao().delete(it) }; nav.pop() }
            }) { Text("Slett", color = MaterialTheme.colorScheme.error) } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Avbryt") } },
            title = { Text("Slette ${state.name.ifBlank { "varen" }}?") },
            text = { Text("Denne handlingen kan ikke angres.") },
        )
    }
}
