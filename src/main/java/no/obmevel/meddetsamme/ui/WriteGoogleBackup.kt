package no.obmevel.meddetsamme.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no.obmevel.meddetsamme.backup.BackupManager

// Skriv sky-kopi via BackupManager. Feiler skrivingen, vises feilmeldingen
// som toast på hovedtråden.
internal suspend fun writeGoogleBackup(context: Context) {
    try {
        BackupManager(context).writeCloudBlob()
    } catch (e: Exception) {
        // The caller's dispatcher is not fixed here, so the failure toast switches to the main
        // thread.
        withContext(Dispatchers.Main) {
            toast(context, "Kunne ikke skrive Google-kopi: ${e.message}")
        }
    }
}
