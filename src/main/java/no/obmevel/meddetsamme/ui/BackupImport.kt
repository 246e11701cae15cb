/*
 * Reads a backup from a chosen document, imports it, rearms all alarms and then shows a toast on
 * the main thread with the returned count or the error message.
 */
package no.obmevel.meddetsamme.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no.obmevel.meddetsamme.alarm.AlarmScheduler
import no.obmevel.meddetsamme.backup.BackupManager

internal suspend fun importBackup(context: Context, uri: Uri, passphrase: CharArray) {
    try {
        val bytes =
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: error("Fikk ikke lest filen")
        val backup = BackupManager(context)
        // An empty passphrase is passed as null rather than as an empty array.
        val n = backup.import(bytes, passphrase.takeIf { it.isNotEmpty() })
        // Rearming runs only after the import returns without throwing.
        AlarmScheduler(context).armAll()
        withContext(Dispatchers.Main) { toast(context, "Importerte $n medisiner") }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { toast(context, "Import feilet: ${e.message}") }
    }
}
