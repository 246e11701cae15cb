/*
 * Reports a failed export through toast.
 */
package no.obmevel.meddetsamme.ui

import android.content.Context

/**
 * A null exception message is rendered as the text null.
 */
internal fun exportFailed(context: Context, e: Exception) = toast(context, "Eksport feilet: ${e.message}")
