package no.obmevel.meddetsamme.ui

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Surfaces the result of a "fetch latest backup" attempt: a toast if
 * nothing was found, or the found backup handed back to Compose state.
 */
internal fun showRestoreResult(
    latest: Pair<String, ByteArray>?,
    context: Context,
    bucketRestore: MutableState<Pair<String, ByteArray>?>
) {
    // A null result gets a toast instead of touching the restore state.
    if (latest == null) {
        toast(context, "Ingen backuper i bøtta")
    } else {
        // This write recomposes readers of bucketRestore, so callers make it on Main.
        bucketRestore.value = latest
    }
}
