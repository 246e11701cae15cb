package no.obmevel.meddetsamme.ui

import androidx.compose.runtime.MutableState

/** Clears the "restore in progress" flag once a fetch attempt finishes. */
internal fun resetFetchingRestore(fetchingRestore: MutableState<Boolean>) {
    // Runs from a finally block, so it clears after every outcome.
    fetchingRestore.value = false
}
