/*
 * Builds today's dose list by combining two database streams, active medications and today's dose
 * logs, and collecting the result into state that the screen reads on each recomposition. From
 * that list it picks the doses already due and still open, offering a bulk take button when more
 * than one is due, and shows one card per dose with buttons that depend on its status. Above the
 * list it may show a cloud-restore card, a backup reminder card and warning cards, and a
 * battery-optimisation dialog can overlay the screen. Two top-level flags keep the backup card and
 * the battery prompt hidden once dismissed.
 */
package no.obmevel.meddetsamme.ui

import android.app.backup.BackupManager as AndroidBackupManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import no.obmevel.meddetsamme.alarm.BatteryOptimization
import no.obmevel.meddetsamme.backup.BackupManager
import no.obmevel.meddetsamme.data.DoseLog
import no.obmevel.meddetsamme.data.DoseStatus
import no.obmevel.meddetsamme.data.DoseTime
import no.obmevel.meddetsamme.data.MedDatabase
import no.obmevel.meddetsamme.data.MedWithItem
import no.obmevel.meddetsamme.domain.DoseActions
import no.obmevel.meddetsamme.domain.ScheduleText
import no.obmevel.meddetsamme.settings.SettingsStore

/** One dose on today's list: the medicine, its dose time, when, and its log if one exists. */
data class TodayDose(
    val med: MedWithItem,
    val doseTime: DoseTime,
    val at: LocalDateTime,
    val log: DoseLog?,
) {
    /**
     * Converts the local dose time to epoch milliseconds in the device's current zone; for a time
     * in a daylight-saving gap java.time shifts it forward, and in an overlap it takes the earlier
     * offset.
     */
    val atMillis: Long get() = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}

/** "Ikke nå" on the battery prompt and the backup card holds for the rest of the process. */
internal var batteryPromptDismissed = false
/**
 * These flags are not saved state: they outlive leaving and reopening the screen, and they are
 * read only when the remembered flags in TodayScreen are first created.
 */
internal var backupCardDismissed = false

/**
 * today is captured once with remember, so this composition's query range and due-dose list stay
 * on that date until the screen is recreated.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TodayScreen(nav: Nav) {
    val ctx = LocalContext.current
    val db = remember { MedDatabase.get(ctx) }
    val actions = remember { DoseActions(ctx) }
    val store = remember { SettingsStore(ctx) }
    val scope = rememberCoroutineScope()
    val dosesState = remember { mutableStateOf<List<TodayDose>>(emptyList()) }
    val warningsState = remember { mutableStateOf<List<String>>(emptyList()) }
    val today = remember { LocalDate.now() }
    // The dialog shows only if it was not dismissed earlier and the app is not yet exempt from
    // battery optimisation; both are checked once, when this state is first remembered.
    var askBattery by remember { mutableStateOf(!batteryPromptDismissed && !BatteryOptimization.isExempt(ctx)) }
    // The reminder card shows only if it was not dismissed earlier and the store reports no backup
    // configured; checked once, when first remembered.
    var showBackupCard by remember { mutableStateOf(!backupCardDismissed && !store.isAnyBackupConfigured()) }

    LaunchedEffect(today) {
        val zone = ZoneId.systemDefault()
        // Both ends use atStartOfDay in the same zone, so the window from today's start to
        // tomorrow's start stays correct on 23- and 25-hour days.
        val from = today.atStartOfDay(zone).toInstant().toEpochMilli()
        val to = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // combine emits again whenever either stream changes, passing the latest medications and
        // logs to zipMedsAndLogs; the collector then writes the dose and warning states, and
        // collection is cancelled when the screen leaves composition.
        db.medicationDao().observeActive()
            .combine(db.doseLogDao().observeRange(from, to), ::zipMedsAndLogs)
            .collect(TodayScreenCollector(db, today, zone, dosesState, warningsState))
    }
    val doses = dosesState.value
    // null is in the set so that log?.status in open also matches doses with no log yet.
    val open = setOf(null, DoseStatus.PENDING, DoseStatus.SNOOZED)
    // Due means scheduled at or before now and still open; at 09:30 an unlogged 08:00 dose is due,
    // while a 12:00 dose or an 08:00 dose with any status outside open is not. Since now is read
    // here, the list changes only when something recomposes the screen.
    val dueNow = doses.filter { it.at <= LocalDateTime.now() && it.log?.status in open }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("I dag") },
                actions = {
                    IconButton(onClick = { nav.push(Screen.History) }, content = ComposableSingletons.historyIcon)
                    IconButton(onClick = { nav.push(Screen.MedList) }, content = ComposableSingletons.medsIcon)
                    IconButton(onClick = { nav.push(Screen.Inventory) }, content = ComposableSingletons.inventoryIcon)
                    IconButton(onClick = { nav.push(Screen.Settings) }, content = ComposableSingletons.settingsIcon)
                },
            )
        },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item(content = ComposableSingletons.cloudRestoreItem)
            if (showBackupCard) {
                item {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("Sikkerhetskopi", style = MaterialTheme.typography.titleMedium)
                            Text("Ikke satt opp — helsedata finnes bare på denne enheten")
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Button(onClick = { nav.push(Screen.BackupSettings) }, content = ComposableSingletons.setUpButtonText)
                                // Setting the top-level flag as well as the local state keeps the
                                // card hidden when the screen is composed again later in the same
                                // process.
                                TextButton(
                                    onClick = { backupCardDismissed = true; showBackupCard = false },
                                    content = ComposableSingletons.notNowButtonText,
                                )
                            }
                        }
                    }
                }
            }
            // Each warning from the collector becomes its own error-coloured card.
            items(warningsState.value) { warning ->
                Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    ),
                ) { Text(warning, Modifier.padding(12.dp)) }
            }
            // Shown only for two or more due doses, since a single due dose can be taken from its
            // own card; the click takes the list as computed in the composition that drew the
            // button.
            if (dueNow.size > 1) {
                item {
                    OutlinedButton(
                        onClick = { scope.launch { takeDueDoses(dueNow, actions) } },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Ta alle som er forfalt (${dueNow.size})") }
                }
            }
            if (doses.isEmpty()) {
                item(content = ComposableSingletons.emptyStateItem)
            } else {
                // One item per dose, addressed by its index in doses, with item content built by
                // DoseItemContent from the current list, scope and actions.
                @Suppress("UNCHECKED_CAST")
                items(doses.size, itemContent = DoseItemContent(doses, scope, actions) as @Composable LazyItemScope.(Int) -> Unit)
            }
        }
    }

    // Every way out of the dialog, tapping outside included, sets both flags, so the prompt does
    // not return in this process whatever the choice; only the allow button also opens the
    // exemption request.
    if (askBattery) {
        AlertDialog(
            onDismissRequest = { batteryPromptDismissed = true; askBattery = false },
            title = ComposableSingletons.reminderHeadingText,
            text = ComposableSingletons.batteryNoticeText,
            confirmButton = {
                TextButton(
                    onClick = {
                        batteryPromptDismissed = true; askBattery = false
                        ctx.startActivity(BatteryOptimization.requestExemptionIntent(ctx))
                    },
                    content = ComposableSingletons.allowButtonText,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { batteryPromptDismissed = true; askBattery = false },
                    content = ComposableSingletons.notNowDialogButtonText,
                )
            },
        )
    }
}

/**
 * 24-hour hours and minutes, e.g. 08:05 or 21:30.
 */
private val timeFmt = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Buttons follow the dose status: with no log, or a pending or snoozed log, take and skip are
 * offered; snooze only for a pending dose given a snooze callback; undo for any logged status
 * except pending, given an undo callback. So a snoozed dose shows take, skip and undo, while a
 * dose without a log shows no undo.
 */
private val doseCardContent: @Composable (TodayDose, () -> Unit, () -> Unit, (() -> Unit)?, (() -> Unit)?) -> Unit =
    { dose, take, skip, snooze, undo ->
        val status = dose.log?.status
        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                FormAvatar(dose.med.item.form)
                Column(Modifier.padding(start = 12.dp).weight(1f)) {
                    Text("${dose.at.format(timeFmt)}  ${dose.med.displayName}", style = MaterialTheme.typography.titleMedium)
                    // The with-food note is appended only when the medication has withFood set.
                    Text(
                        ScheduleText.amountText(dose.doseTime.amount, dose.med.item.unit) +
                            if (dose.med.med.withFood) " — tas med mat" else "",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // A dose with no log gets no badge.
                if (status != null) DoseStatusBadge(status)
            }
            Row(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (status == null || status == DoseStatus.PENDING || status == DoseStatus.SNOOZED) {
                    Button(onClick = take, content = ComposableSingletons.takeNowButtonText)
                    TextButton(onClick = skip, content = ComposableSingletons.skipButtonText)
                    if (status == DoseStatus.PENDING && snooze != null) {
                        TextButton(onClick = snooze, content = ComposableSingletons.postponeButtonText)
                    }
                }
                if (status != null && status != DoseStatus.PENDING && undo != null) {
                    TextButton(onClick = undo, content = ComposableSingletons.undoButtonText)
                }
            }
        }
    }

/**
 * Casts any value to the type the caller expects, with no check made inside this function; the
 * caller must ensure the value really has that shape.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> lowered(content: Any): T = content as T

/** A dose card in Compose's compiled calling form, as DoseItemContent calls it. */
internal val DoseCard: (TodayDose, () -> Unit, () -> Unit, (() -> Unit)?, (() -> Unit)?, Composer, Int) -> Unit =
    lowered(doseCardContent)

/** Offers the Android-backup copy when it exists and the database is empty. */
@Composable
internal fun CloudRestoreCard() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val pending = remember { mutableStateOf<File?>(null) }
    var asking by remember { mutableStateOf(false) }
    // The lookup runs once when the card enters composition.
    LaunchedEffect(Unit) { pending.value = BackupManager(ctx).pendingCloudRestore() }
    // Returning early emits nothing, so the card is visible only while a pending copy is held.
    val file = pending.value ?: return
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Sikkerhetskopi funnet", style = MaterialTheme.typography.titleMedium)
            Text("En kryptert kopi fra Googles enhetsbackup ligger på enheten. Gjenopprette medisiner og historikk?")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { asking = true }, content = ComposableSingletons.restoreButtonText)
                // Discarding deletes the local copy, tells Android's backup service that the app's
                // data changed, and clears the state so the card disappears.
                TextButton(
                    onClick = {
                        file.delete()
                        AndroidBackupManager(ctx).dataChanged()
                        pending.value = null
                    },
                    content = ComposableSingletons.discardCopyButtonText,
                )
            }
        }
    }
    // The dialog rejects an empty passphrase; confirming closes it and starts the restore on the
    // main dispatcher with the file found at load time and the pending state passed along.
    if (asking) {
        PassphraseDialog(
            title = "Gjenopprett sikkerhetskopi",
            text = "Skriv passordfrasen som kopien ble kryptert med.",
            allowEmpty = false,
            onDismiss = { asking = false },
            onConfirm = { pass ->
                asking = false
                scope.launch(Dispatchers.Main) { restoreCloudBackup(file, ctx, pass, pending) }
            },
        )
    }
}
