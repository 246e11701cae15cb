/*
 * Compose settings screen for S3 connection values and an auto-backup passphrase, which also
 * starts backup, restore, export and import work. Each text field keeps its own remembered state,
 * seeded from SettingsStore, and only the save button writes those values back. The file pickers
 * and the restore buttons only set nullable state holders; a non-null holder shows a
 * PassphraseDialog. Confirming that dialog clears its holder (except for the Google restore) and
 * launches the work in a coroutine from the screen's scope.
 */
package no.obmevel.meddetsamme.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import java.io.File
import no.obmevel.meddetsamme.backup.BackupManager
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.obmevel.meddetsamme.settings.SettingsStore

/**
 * The screen is opened and left through nav; the back arrow calls nav.pop().
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackupSettingsScreen(nav: Nav) {
    val ctx = LocalContext.current
    // Remembered so each recomposition reads and writes the same SettingsStore built from the
    // current context.
    val settings = remember { SettingsStore(ctx) }
    val scope = rememberCoroutineScope()

    // Each field is seeded once from the store, with a null stored value shown as an empty string.
    // Later changes to the store do not reach these fields while the screen stays in composition.
    var endpoint by remember { mutableStateOf(settings.s3Endpoint.orEmpty()) }
    // Region shows "garage" when nothing is stored. Because save turns a blank region into null,
    // clearing the field means "garage" appears again the next time the screen opens.
    var region by remember { mutableStateOf(settings.s3Region ?: "garage") }
    var bucket by remember { mutableStateOf(settings.s3Bucket.orEmpty()) }
    var accessKey by remember { mutableStateOf(settings.s3AccessKey.orEmpty()) }
    var secretKey by remember { mutableStateOf(settings.s3SecretKey.orEmpty()) }
    var autoPassphrase by remember { mutableStateOf(settings.autoBackupPassphrase.orEmpty()) }
    // The confirmation is seeded with the same stored passphrase, so the two fields match when the
    // screen opens and save is not blocked.
    var autoConfirm by remember { mutableStateOf(settings.autoBackupPassphrase.orEmpty()) }

    // A non-null Uri means the user picked a file and its passphrase dialog is pending.
    var exportRequest by remember { mutableStateOf<Uri?>(null) }
    var importRequest by remember { mutableStateOf<Uri?>(null) }
    // Kept as a State object, not only a delegate, so the holder itself can be passed to
    // restoreLatestBackup. bootstrapBytes reads and writes the same holder.
    val bootstrapState = remember { mutableStateOf<Pair<String, ByteArray>?>(null) }
    var bootstrapBytes by bootstrapState
    // Set to true before the fetch is launched and disables its button. Nothing in this screen
    // sets it back to false; it is handed to restoreLatestBackup together with bootstrapState.
    val bootstrapLoadingState = remember { mutableStateOf(false) }
    var bootstrapLoading by bootstrapLoadingState
    val googleRestore = remember { mutableStateOf<File?>(null) }

    // If the picker is cancelled the Uri is null, so exportRequest stays null and no dialog
    // appears; the import launcher below behaves the same way.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri -> exportRequest = uri }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> importRequest = uri }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = { nav.pop() }) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("S3/Garage", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(endpoint, { endpoint = it }, label = {}, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
            OutlinedTextField(region, { region = it }, label = {}, singleLine = true,
                modifier = Modifier.fillMaxWidth())
            OutlinedTextField(bucket, { bucket = it }, label = {}, singleLine = true,
                modifier = Modifier.fillMaxWidth())
            OutlinedTextField(accessKey, { accessKey = it }, label = {}, singleLine = true,
                modifier = Modifier.fillMaxWidth())
            OutlinedTextField(secretKey, { secretKey = it }, label = {}, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                visualTransformation = PasswordVisualTransformation())
            // Unlike the S3 fields, the passphrase is not trimmed on save, so leading or trailing
            // spaces stay part of it; only an all-blank value is stored as null.
            OutlinedTextField(autoPassphrase, { autoPassphrase = it },
                label = {},
                singleLine = true, modifier = Modifier.fillMaxWidth(),
                supportingText = {},
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                visualTransformation = PasswordVisualTransformation())
            // Recomputed on every recomposition. For example, "abc" against "ab" gives true, which
            // marks the confirmation field as an error and disables save.
            val mismatch = autoPassphrase != autoConfirm
            OutlinedTextField(autoConfirm, { autoConfirm = it },
                label = {},
                singleLine = true, modifier = Modifier.fillMaxWidth(),
                isError = mismatch,
                supportingText = { if (mismatch) Text("Passordfrasene er ikke like") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                visualTransformation = PasswordVisualTransformation())
            // The mismatch check inside onClick repeats the enabled guard. All settings are
            // written before writeGoogleBackup is launched on IO. The "Lagret" toast shows at
            // once, without waiting for that background work.
            Button(
                onClick = {
                    if (mismatch) {
                        ctx.toast("Passordfrasene er ikke like")
                        // Leaves only this click lambda, so nothing is saved.
                        return@Button
                    }
                    settings.s3Endpoint = endpoint.trim().ifBlank { null }
                    settings.s3Region = region.trim().ifBlank { null }
                    settings.s3Bucket = bucket.trim().ifBlank { null }
                    settings.s3AccessKey = accessKey.trim().ifBlank { null }
                    settings.s3SecretKey = secretKey.trim().ifBlank { null }
                    settings.autoBackupPassphrase = autoPassphrase.ifBlank { null }
                    scope.launch(Dispatchers.IO) { writeGoogleBackup(ctx) }
                    ctx.toast("Lagret")
                },
                enabled = !mismatch,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Lagre") }
            Text(
                "Google-sikkerhetskopi: når passordfrase er satt, legges en kryptert " +
                    "kopi i Googles enhetsbackup. Gjenoppretting på ny enhet krever at " +
                    "frasen tastes inn — den følger aldri med. Uten frase sendes ingenting " +
                    "til Google.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The file's existence is checked here, on the click. A missing file leaves
            // googleRestore null, so no dialog opens and a toast is shown instead.
            OutlinedButton(
                onClick = {
                    googleRestore.value = BackupManager.cloudBlobFile(ctx).takeIf { it.exists() }
                    if (googleRestore.value == null) ctx.toast("Ingen Google-kopi på enheten")
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Gjenopprett fra Google-sikkerhetskopi") }
            OutlinedButton(
                onClick = {
                    bootstrapLoading = true
                    scope.launch(Dispatchers.IO) { restoreLatestBackup(ctx, bootstrapState, bootstrapLoadingState) }
                },
                enabled = !bootstrapLoading,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (bootstrapLoading) "Henter …" else "Gjenopprett siste backup fra bøtta …") }

            // Starts a new IO coroutine on every tap and changes no screen state, so several taps
            // start several runs.
            OutlinedButton(
                onClick = { scope.launch(Dispatchers.IO) { runBackupAndReport(ctx) } },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Sikkerhetskopier nå") }

            HorizontalDivider()
            Text("Eksport og import (fil)", style = MaterialTheme.typography.titleMedium)

            // The suggested file name includes LocalDate.now() in its ISO form, YYYY-MM-DD; the
            // user can still change the name in the picker.
            OutlinedButton(
                onClick = { exportLauncher.launch("medisinbackup-${LocalDate.now()}.age") },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Eksporter sikkerhetskopi") }

            OutlinedButton(
                onClick = { importLauncher.launch(arrayOf("*/*")) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Importer sikkerhetskopi") }
        }
    }

    // For display the name loses its "meddetsamme/" prefix, so "meddetsamme/x.age" is shown as
    // "x.age". On confirm the state is cleared first, which closes the dialog; the captured bytes
    // are then imported on IO.
    bootstrapBytes?.let { (name, bytes) ->
        PassphraseDialog(
            title = "Gjenopprett fra bøtta",
            text = "Fant ${name.removePrefix("meddetsamme/")}. ERSTATTER alle " +
                "medisiner og all historikk på enheten. Passordfrase trengs bare for krypterte backuper.",
            requireConfirmation = true,
            allowEmpty = true,
            onDismiss = { bootstrapBytes = null },
            onConfirm = { pass ->
                bootstrapBytes = null
                scope.launch(Dispatchers.IO) { importBackup(ctx, bytes, pass) }
            }
        )
    }

    // allowEmpty lets an empty passphrase through, which the dialog text describes as an
    // unencrypted JSON export.
    exportRequest?.let { uri ->
        PassphraseDialog(
            title = "Krypter eksport",
            text = "Skriv en passordfrase (lagres ikke). La stå tom for ukryptert JSON.",
            requireConfirmation = true,
            allowEmpty = true,
            onDismiss = { exportRequest = null },
            onConfirm = { pass ->
                exportRequest = null
                scope.launch(Dispatchers.IO) { exportBackup(ctx, uri, pass) }
            }
        )
    }

    // Same flow as the export dialog, but the picked Uri is passed to importBackup, the same
    // function that takes the fetched bytes above.
    importRequest?.let { uri ->
        PassphraseDialog(
            title = "Importer sikkerhetskopi",
            text = "ERSTATTER alle medisiner og all historikk på enheten. " +
                "Passordfrase trengs bare for krypterte filer.",
            requireConfirmation = true,
            allowEmpty = true,
            onDismiss = { importRequest = null },
            onConfirm = { pass ->
                importRequest = null
                scope.launch(Dispatchers.IO) { importBackup(ctx, uri, pass) }
            }
        )
    }

    // Here an empty passphrase is not allowed. Confirm does not clear googleRestore; it passes the
    // holder to restoreCloudBackup, launched on Main, so the dialog stays until that call changes
    // the holder or the user dismisses it.
    googleRestore.value?.let { file ->
        PassphraseDialog(
            title = "Gjenopprett fra Google-sikkerhetskopi",
            text = "ERSTATTER alle medisiner og all historikk på enheten med Google-kopien.",
            allowEmpty = false,
            onDismiss = { googleRestore.value = null },
            onConfirm = { pass -> scope.launch(Dispatchers.Main) { restoreCloudBackup(file, ctx, pass, googleRestore) } }
        )
    }
}

/**
 * Shows a long toast. It is called only from click handlers here, so it runs on the main thread.
 */
private fun Context.toast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}
