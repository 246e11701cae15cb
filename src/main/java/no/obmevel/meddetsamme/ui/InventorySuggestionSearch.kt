package no.obmevel.meddetsamme.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no.obmevel.meddetsamme.fest.FestEntry
import no.obmevel.meddetsamme.fest.FestRepository

/**
 * Looks up autocomplete suggestions and posts them back on the main thread.
 */
internal suspend fun searchSuggestions(
    fest: FestRepository,
    query: String,
    suggestions: MutableState<List<FestEntry>>,
) {
    // The search runs on the caller's dispatcher; only the state write switches to the main
    // thread.
    val hits = fest.search(query)
    withContext(Dispatchers.Main) { suggestions.value = hits }
}
