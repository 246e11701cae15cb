package no.obmevel.meddetsamme.ui

import android.content.Context

/** Shows a toast with the failure reason when a backup throws. */
internal fun showBackupFailure(context: Context, e: Exception) {
    // A null message is interpolated as the literal text "null".
    toast(context, "Backup feilet: ${e.message}")
}
