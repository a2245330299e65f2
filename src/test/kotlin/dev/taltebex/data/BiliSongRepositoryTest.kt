/*
 * Runs BiliSongRepository against a MockWebServer whose dispatcher answers by the last path
 * segment with a JSON sample from the test resources, and records every request so the tests can
 * check headers, queries and paths. Before each test, start points the taltebex.api setting at the
 * server, initialises SettingsStore and sets BiliHttp.buvid3 to null; stop clears the setting,
 * shuts the server down and resets vipAccount. The tests cover mapping search hits to songs,
 * resolving an av link through view, and how the quality setting and VIP pick the stream URLs and
 * endpoint.
 */
package dev.taltebex.data

import android.app.Application
import dev.taltebex.ui.settings.SettingsStore
import dev.taltebex.ui.settings.SettingsStore.Quality
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The repository against small JSON samples served on this machine through the taltebex.api setting. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BiliSongRepositoryTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own server and port.
     */
    private val server = MockWebServer()
    /**
     * Requests are kept in arrival order, so requests.last() is the latest call the repository
     * made.
     */
    private val requests = mutableListOf<RecordedRequest>()

    @Before fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // The last path segment picks the sample. For example, /x/player/wbi/playurl ends
                // in "playurl" and gets playurl.json, and a path ending in "type" gets
                // search.json. Any other segment gets a 404.
                val name = request.requestUrl!!.encodedPath.substringAfterLast('/').let {
                    mapOf("spi" to "spi", "type" to "search", "view" to "view", "playurl" to "playurl", "nav" to "nav")[it]
                } ?: return MockResponse().setResponseCode(404)
                // The query is ignored, so every quality gets the same playurl sample. The
                // different lists in the stream test therefore come from how the repository picks
                // from it. A missing resource fails the test at !!.
                return MockResponse().setBody(javaClass.getResource("/samples/$name.json")!!.readText())
            }
        }
        server.start()
        System.setProperty("taltebex.api", server.url("/").toString())
        SettingsStore.init(RuntimeEnvironment.getApplication())
        // Clearing buvid3 stops a value from an earlier test reaching the Cookie header that the
        // search test checks.
        BiliHttp.buvid3 = null
    }

    @After fun stop() {
        System.clearProperty("taltebex.api")
        server.shutdown()
        // The stream test sets vipAccount to true; resetting it keeps later tests on the non-VIP
        // path.
        BiliHttp.vipAccount = false
    }

    @Test fun searchMapsHitsToSongsAfterFetchingBuvid() = runBlocking {
        val page = BiliSongRepository.search("晴天", 1)
        val song = page.items.single()
        assertEquals(listOf("晴天 钢琴版", "琴师", "https://i0.example/a.jpg"), listOf(song.title, song.artist, song.coverUrl))
        assertEquals(269L, song.durationSec)
        assertTrue(page.hasMore)
        // The request went to the local server, but the Host header must still name the real API
        // host.
        assertEquals("api.bilibili.com", requests.last().getHeader("Host"))
        assertEquals("buvid3=B3-TEST; buvid4=B4-TEST", requests.last().getHeader("Cookie"))
    }

    @Test fun avLinkResolvesThroughView() = runBlocking {
        val song = BiliSongRepository.resolveDirect("看这个 av11 吧")!!
        assertEquals("BV1aaaaaaaaa", song.bvid)
        assertEquals("https://i0.example/a.jpg", song.coverUrl)
        // Two view calls are expected in order: first by aid from the "av11" text, then by the
        // bvid that came back.
        assertEquals(listOf("aid=11", "bvid=BV1aaaaaaaaa"), requests.filter { it.path!!.contains("/view") }.map { it.requestUrl!!.query })
    }

    @Test fun streamFollowsQualitySettingAndVip() {
        // Each call changes the quality setting and then fetches, adding a request, so
        // requests.last() below belongs to the call just before it.
        fun urls(q: Quality): List<String> { SettingsStore.setQuality(q); return BiliSongRepository.audioUrlsBlocking("BV1aaaaaaaaa") }
        assertEquals(listOf("http://m/192", "http://b/192"), urls(Quality.HIGH))
        assertEquals(listOf("http://m/132"), urls(Quality.MEDIUM))
        assertEquals(listOf("http://m/64", "http://b/64"), urls(Quality.LOW))
        assertEquals("777", requests.last().requestUrl!!.queryParameter("cid"))
        assertEquals(listOf("http://m/flac"), urls(Quality.LOSSLESS))
        // Without VIP, lossless still uses the plain playurl path.
        assertEquals("/x/player/playurl", requests.last().requestUrl!!.encodedPath)
        BiliHttp.vipAccount = true
        assertEquals(listOf("http://m/flac"), urls(Quality.LOSSLESS))
        val signed = requests.last().requestUrl!!
        // With VIP set, the same request moves to the wbi path and carries a 32-character w_rid
        // parameter.
        assertEquals("/x/player/wbi/playurl", signed.encodedPath)
        assertEquals(32, signed.queryParameter("w_rid")!!.length)
    }
}
