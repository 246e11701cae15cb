package no.obmevel.meddetsamme.ui

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no.obmevel.meddetsamme.backup.BackupManager

/**
 * Runs the user-configured backups and reports the outcome to the user
 * on the main thread with toasts. Errors are surfaced via their own toast.
 */
internal suspend fun runBackupAndReport(context: Context) {
    try {
        val outcome = BackupManager(context).runConfiguredBackups()
        val parts = buildList {
            // One line per target that reported a result. With neither, the toast text is empty.
            if (outcome.cloudBlobWritten) add("Kryptert Google-kopi oppdatert")
            if (outcome.s3Key != null) add("Lastet opp til bøtta: ${outcome.s3Key}")
        }
        // Only the toast hops to Main. The backup runs on the caller's dispatcher.
        withContext(Dispatchers.Main) {
            showBackupSuccess(context, parts.joinToString("\n"))
        }
    } catch (e: Exception) {
        // This also catches exceptions thrown by the success toast itself.
        withContext(Dispatchers.Main) {
            showBackupFailure(context, e)
        }
    }
}
