package no.obmevel.meddetsamme.ui

import android.content.Context

/** Shows a toast with [msg] after a completed backup. */
internal fun showBackupSuccess(context: Context, msg: String) {
    // Runs on the main thread, because callers switch to Dispatchers.Main first.
    toast(context, msg)
}
