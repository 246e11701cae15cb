/*
 * Writes a backup to a chosen document, as plain JSON when the passphrase is empty and encrypted
 * otherwise, then reports success or failure on the main thread.
 */
package no.obmevel.meddetsamme.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no.obmevel.meddetsamme.backup.BackupManager

internal suspend fun exportBackup(context: Context, uri: Uri, passphrase: CharArray) {
    try {
        val backup = BackupManager(context)
        val bytes =
            if (passphrase.isEmpty()) backup.exportJson().toByteArray()
            else backup.exportEncrypted(passphrase)
        // A null stream throws here, so it goes down the same failure path as a write error.
        context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            ?: error("Fikk ikke åpnet filen")
        withContext(Dispatchers.Main) { exportDone(context) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { exportFailed(context, e) }
    }
}
