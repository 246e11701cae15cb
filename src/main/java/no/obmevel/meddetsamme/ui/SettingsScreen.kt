/*
 * Builds the settings page inside a Scaffold whose back arrow pops the navigation stack, laid out
 * as one scrolling column of sections. One SettingsStore is created per composition and passed to
 * the notification rows, and every control writes its change to the store as soon as the user
 * confirms it. The backup card and the summary button only push other screens. The FEST button
 * saves the typed URL, then runs a refresh off the main thread and reports the outcome with a
 * toast.
 */
package no.obmevel.meddetsamme.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.obmevel.meddetsamme.alarm.AlarmScheduler
import no.obmevel.meddetsamme.fest.FestRepository
import no.obmevel.meddetsamme.settings.SettingsStore

@Composable
fun SettingsScreen(nav: Nav) {
    val ctx = LocalContext.current
    // Remembered so recompositions reuse one store instance, which the reminder and supply-check
    // rows also receive instead of building their own.
    val store = remember { SettingsStore(ctx) }
    val scope = rememberCoroutineScope()

    // Editable FEST URL; empty when none is stored.
    var festUrl by remember { mutableStateOf(store.festUrl ?: "") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Innstillinger") },
                navigationIcon = {
                    IconButton(onClick = nav::pop) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Tilbake")
                    }
                }
            )
        }
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Backup entry card: shows the current state and opens the backup settings.
            val anyBackup = store.isAnyBackupConfigured()
            val s3 = store.isS3Configured()
            // Branch order matters: S3 is tested first, so when both flags are true the S3 text
            // wins, and the Google-only text appears only when S3 is not configured but some
            // backup is.
            val summary = when {
                s3 -> "Google + S3/Garage konfigurert"
                anyBackup -> "Google-sikkerhetskopi aktiv (kryptert)"
                else -> "Ikke satt opp — helsedata finnes bare på denne enheten"
            }
            // Tapping anywhere on the card opens the backup settings. Merging descendants makes a
            // screen reader announce the single description below instead of each inner Text. That
            // description keys off anyBackup, so it tells the unset case apart from any configured
            // one.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { nav.push(Screen.BackupSettings) }
                    .semantics(mergeDescendants = true) {
                        contentDescription = if (anyBackup) "Sikkerhetskopi: $summary. Trykk for å åpne." else
                            "Sikkerhetskopi, ikke satt opp. Trykk for å sette opp."
                    }
            ) {
                Row(
                    modifier = Modifier.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Sikkerhetskopi", style = MaterialTheme.typography.titleMedium)
                        // Switches to the error colour when no backup exists, matching the warning
                        // text chosen above.
                        Text(
                            text = summary,
                            color = if (anyBackup) MaterialTheme.colorScheme.onSurfaceVariant
                                else MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    Text("›", style = MaterialTheme.typography.headlineSmall)
                }
            }
            HorizontalDivider()

            // Notifications: repeat reminders and daily supply check time.
            Text("Varsler", style = MaterialTheme.typography.titleMedium)
            RepeatRemindersRow(store)
            SupplyCheckTimeRow(store)
            HorizontalDivider()

            // FEST medicine data: source URL and manual refresh.
            Text("FEST-legemiddeldata", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = festUrl,
                onValueChange = { festUrl = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("FEST-URL") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true
            )
            // The URL is saved before it is checked. Input is trimmed, and blank input such as "
            // " becomes null, which clears the stored URL. The follow-up read then takes the
            // early-return path and shows "Sett URL først" without launching anything.
            OutlinedButton(
                onClick = {
                    store.festUrl = festUrl.trim().ifBlank { null }
                    val url = store.festUrl ?: run {
                        // This labelled return leaves only the onClick lambda, so no refresh
                        // coroutine is started.
                        toast(ctx, "Sett URL først"); return@OutlinedButton
                    }
                    scope.launch(Dispatchers.IO) {
                        // The refresh runs on Dispatchers.IO. Both toasts hop back to Main because
                        // Toast must be shown from the main thread. Any Exception is caught, and
                        // its message is put into the failure text.
                        try {
                            // The URL was read from the store before launch, so edits to the text
                            // field while the refresh runs do not change which URL is fetched.
                            FestRepository(ctx).refresh(url)
                            withContext(Dispatchers.Main) { toast(ctx, "FEST-data oppdatert") }
                        } catch (e: Exception) {
                            withContext(Dispatchers.Main) { toast(ctx, "Oppdatering feilet: ${e.message}") }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Hent FEST-data nå") }

            HorizontalDivider()

            // Doctor-readable medication summary on its own screen.
            Text("Legeoversikt", style = MaterialTheme.typography.titleMedium)
            OutlinedButton(
                onClick = { nav.push(Screen.SummaryPreview) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Vis legeoversikt") }
        }
    }
}

/**
 * Shared helper that always uses the long duration. It is internal, so other code in the module
 * can call it too.
 */
internal fun toast(ctx: Context, msg: String) {
    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
}

/** Repeat-reminder toggle. Off: a single, quiet notification. */
@Composable
private fun RepeatRemindersRow(store: SettingsStore) {
    // Seeded from the store once when the row enters composition. Later changes to the stored
    // value made elsewhere are not picked up while the row stays composed.
    var checked by remember { mutableStateOf(store.repeatReminders) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Gjenta påminnelser")
            Text(
                "Mas hvert 10. min til dosen er tatt. Av: ett varsel, så stille.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Each toggle updates the on-screen state and persists it in the same callback, so the two
        // do not drift apart.
        Switch(
            checked = checked,
            onCheckedChange = { checked = it; store.repeatReminders = it }
        )
    }
}

/** Time-of-day for the daily supply/prescription warning. Confirming a new
 *  time persists it and re-arms the supply check alarm. */
@Composable
private fun SupplyCheckTimeRow(store: SettingsStore) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stored as minutes since midnight. For example, 450 is shown as 07:30, from 450 / 60 = 7 and
    // 450 % 60 = 30.
    var minuteOfDay by remember { mutableStateOf(store.supplyCheckMinuteOfDay) }
    var dialogOpen by remember { mutableStateOf(false) }

    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Daglig varsel om lager og resept: %02d:%02d".format(minuteOfDay / 60, minuteOfDay % 60),
            modifier = Modifier.weight(1f)
        )
        TextButton(onClick = { dialogOpen = true }) { Text("Endre") }
    }

    if (dialogOpen) {
        // Created inside the if, so the picker state lives only while the dialog is open and is
        // re-seeded from the current minuteOfDay every time it opens, in 24-hour mode.
        val state = rememberTimePickerState(
            initialHour = minuteOfDay / 60,
            initialMinute = minuteOfDay % 60,
            is24Hour = true
        )
        // Dismissing by tapping outside and pressing Avbryt both just close the dialog, leaving
        // the stored time untouched. Only OK converts the picked time back to minutes (22:05 gives
        // 22 * 60 + 5 = 1325) and saves it.
        AlertDialog(
            onDismissRequest = { dialogOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    minuteOfDay = state.hour * 60 + state.minute
                    store.supplyCheckMinuteOfDay = minuteOfDay
                    dialogOpen = false
                    scope.launch {
                        // Runs after the new minute value has been written to the store. It is
                        // launched in the row's remembered scope, so it is cancelled if the row
                        // leaves composition before it finishes.
                        AlarmScheduler(ctx).armSupplyCheck()
                    }
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { dialogOpen = false }) { Text("Avbryt") }
            },
            title = { Text("Tidspunkt for daglig varsel") },
            text = { TimePicker(state = state) }
        )
    }
}
