/*
 * Reads the backup file, imports it with the passphrase, re-arms all alarms and shows the imported
 * medicine count in a toast; any exception is shown as a failure toast instead.
 */
package no.obmevel.meddetsamme.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.io.File

import no.obmevel.meddetsamme.alarm.AlarmScheduler
import no.obmevel.meddetsamme.backup.BackupManager

internal suspend fun restoreCloudBackup(
    file: File,
    context: Context,
    passphrase: CharArray,
    pending: MutableState<File?>,
) {
    try {
        val json = file.readBytes()
        val count = BackupManager(context).import(json, passphrase)
        AlarmScheduler(context).armAll()
        Toast.makeText(context, "Gjenopprettet $count medisiner", Toast.LENGTH_LONG).show()
        // The pending file is cleared only after a successful import, so it stays set after a
        // failure.
        pending.value = null
    } catch (e: Exception) {
        Toast.makeText(context, "Gjenoppretting feilet: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
