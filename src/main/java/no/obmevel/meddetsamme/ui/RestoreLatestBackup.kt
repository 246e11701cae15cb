package no.obmevel.meddetsamme.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no.obmevel.meddetsamme.backup.BackupManager

/**
 * Fetches the most recent backup, updates the restore state or toasts
 * an error, and clears the in-progress indicator.
 */
internal suspend fun restoreLatestBackup(
    context: Context,
    bucketRestore: MutableState<Pair<String, ByteArray>?>,
    fetchingRestore: MutableState<Boolean>
) {
    try {
        // The fetch runs on the caller's dispatcher. Only the UI updates switch to Main.
        val latest = BackupManager(context).fetchLatestBackup()
        withContext(Dispatchers.Main) {
            showRestoreResult(latest, context, bucketRestore)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showRestoreFailure(context, e)
        }
    } finally {
        // This is in finally so the flag clears even when the fetch or either toast throws.
        withContext(Dispatchers.Main) {
            resetFetchingRestore(fetchingRestore)
        }
    }
}
