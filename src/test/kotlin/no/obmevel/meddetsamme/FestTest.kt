/*
 * Tests FestRepository's medicine search over its bundled data. It also covers refresh, which
 * downloads a new dataset that must survive a new repository instance. Failed downloads and a
 * corrupt cached file must not replace usable data.
 */
package no.obmevel.meddetsamme

import java.io.File
import java.io.IOException
import no.obmevel.meddetsamme.fest.FestRepository
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FestTest {
    /**
     * Search can return several entries with one name, so names are deduplicated before comparing.
     */
    private fun names(repo: FestRepository, q: String) = repo.search(q).map { it.name }.distinct()

    @Test
    fun searchRanksTheBundledData() {
        val repo = FestRepository(ctx())
        assertEquals(listOf("Paracet"), names(repo, "para"))
        // A query with a leading space still matches.
        assertEquals(listOf("Sertralin Orifarm"), names(repo, " orifarm"))
        assertEquals(listOf("Zyrtec"), names(repo, "tec"))
        // A single letter returns nothing.
        assertTrue(repo.search("p").isEmpty())
    }

    @Test
    fun refreshReplacesTheDataAndFailuresKeepIt() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"version":1,"entries":[{"name":"Nyttmedisin","unit":"tablett"}]}"""))
            server.enqueue(MockResponse().setResponseCode(500))
            server.enqueue(MockResponse().setBody("""{"version":2,"entries":[]}"""))
            server.enqueue(MockResponse().setBody("ikke json"))
            server.start()
            val url = server.url("/slim.json").toString()
            FestRepository(ctx()).refresh(url)
            // A fresh instance has to see the refreshed data, which shows refresh writes it to a
            // lasting cache.
            val again = FestRepository(ctx())
            assertEquals(listOf("Nyttmedisin"), names(again, "nytt"))
            // The HTTP error raises IOException. The unknown version and the bad JSON raise
            // IllegalArgumentException.
            assertThrows(IOException::class.java) { again.refresh(url) }
            assertThrows(IllegalArgumentException::class.java) { again.refresh(url) }
            assertThrows(IllegalArgumentException::class.java) { again.refresh(url) }
            assertEquals(listOf("Nyttmedisin"), names(FestRepository(ctx()), "nytt"))
        }
    }

    @Test
    fun corruptCacheFallsBackToTheBundledAsset() {
        // A cache file that cannot be parsed makes the repository use its bundled asset.
        File(ctx().filesDir, "fest-slim.json").writeText("{ødelagt")
        assertEquals(listOf("Ibux"), names(FestRepository(ctx()), "ibu"))
    }
}
