package no.obmevel.meddetsamme.ui

import android.content.Context

/** Shows a toast with the failure reason when a backup fetch fails. */
internal fun showRestoreFailure(context: Context, e: Exception) {
    // A null message is interpolated as the literal text "null".
    toast(context, "Henting feilet: ${e.message}")
}
