/*
 * Provides a FestDataset held in memory after the first successful load. dataset() tries the
 * downloaded cache file first, then the bundled asset, and returns null if neither decodes.
 * refresh() downloads a copy, requires it to decode with version 1, then writes the cache file and
 * replaces the in-memory copy. Later dataset() and search() calls then use the new data. The
 * volatile loaded field is the state that both paths share.
 */
package no.obmevel.meddetsamme.fest

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class FestRepository(
    private val context: Context,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * Lets the JSON carry fields that FestDataset does not declare without failing to decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    @Volatile private var loaded: FestDataset? = null

    private val cacheFile: File get() = File(context.filesDir, "fest-slim.json")

    fun dataset(): FestDataset? {
        loaded?.let { return it }
        synchronized(this) {
            // Rechecked under the lock so that threads which were waiting do not parse the file a
            // second time.
            loaded?.let { return it }
            if (cacheFile.exists()) {
                try {
                    val d = json.decodeFromString(FestDataset.serializer(), cacheFile.readText())
                    loaded = d
                    return d
                } catch (_: Exception) {
                    // Ignorer korrupt cache og fall tilbake til bundlet asset.
                }
            }
            return try {
                val text = context.assets.open(BUNDLED_ASSET).bufferedReader().use { it.readText() }
                val d = json.decodeFromString(FestDataset.serializer(), text)
                loaded = d
                d
            } catch (_: Exception) {
                // A missing or unreadable asset gives null instead of throwing, and search() then
                // works on an empty list.
                null
            }
        }
    }

    /** Blokkerende henting; kalles fra en bakgrunnstråd. */
    @Throws(IOException::class)
    fun refresh(url: String) {
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        response.use {
            if (!it.isSuccessful) throw IOException("FEST-nedlasting feilet: HTTP ${it.code}")
            val text = it.body?.string() ?: throw IOException("Tomt svar")
            val d = try {
                json.decodeFromString(FestDataset.serializer(), text)
            } catch (e: Exception) {
                throw IllegalArgumentException("Uventet FEST-format: ${e.message}", e)
            }
            // Checked before writing, so a file with an unsupported version never replaces the
            // cache.
            if (d.version != 1) throw IllegalArgumentException("Ustøttet FEST-versjon ${d.version}")
            // Stores the raw response text, so the next cold start decodes the same data from the
            // cache file.
            cacheFile.writeText(text)
            loaded = d
        }
    }

    fun search(query: String, limit: Int = 20): List<FestEntry> =
        FestSearch.search(dataset()?.entries ?: emptyList(), query, limit)

    private companion object {
        const val BUNDLED_ASSET = "fest/slim.json"
    }
}
