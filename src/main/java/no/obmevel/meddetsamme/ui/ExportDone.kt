/*
 * Passes a fixed Norwegian export-confirmation message to toast.
 */
package no.obmevel.meddetsamme.ui

import android.content.Context

internal fun exportDone(context: Context) = toast(context, "Eksportert")
