/*
 * Filters entries by a case-insensitive query and ranks each match. A name starting with the query
 * scores 0, a word split on spaces or hyphens scores 1, and any other substring scores 2.
 * Everything else is dropped. Results are sorted by rank, then by lowercase name, and capped at
 * limit.
 */
package no.obmevel.meddetsamme.fest

object FestSearch {
    /** Prefiks på navn > prefiks på ord i navnet > inneholder > ignorert. Stabil sortering. */
    fun search(entries: List<FestEntry>, query: String, limit: Int = 20): List<FestEntry> {
        val q = query.trim().lowercase()
        // After trimming, " a " has length 1 and returns nothing.
        if (q.length < 2) return emptyList()
        return entries
            .map { it to rank(q, it) }
            .filter { it.second < 3 }
            .sortedWith(compareBy({ it.second }, { it.first.name.lowercase() }))
            .take(limit)
            .map { it.first }
    }

    private fun rank(q: String, e: FestEntry): Int {
        val name = e.name.lowercase()
        if (name.startsWith(q)) return 0
        val words = name.split(' ', '-')
        return when {
            words.any { it.startsWith(q) } -> 1
            name.contains(q) -> 2
            else -> 3
        }
    }
}
