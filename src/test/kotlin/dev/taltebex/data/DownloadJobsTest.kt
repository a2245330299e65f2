/*
 * Drives the app's download manager end to end against the `api` web server that the tests reach.
 * One test queues three songs and checks the summary event, the stored track list and each file on
 * disk. The other puts a throttling MockWebServer proxy between the app and that API, so a
 * download can be paused partway through and then resumed with a Range request. Both tests poll
 * the download manager's flows and the downloaded store with until, because the downloads run off
 * the test thread.
 */
package dev.taltebex.data

import dev.taltebex.AppTest
import dev.taltebex.TalteBexApp
import dev.taltebex.domain.Song
import dev.taltebex.until
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

class DownloadJobsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication() as TalteBexApp

    @Test fun songsDownloadToFilesOnceEach() {
        val songs = listOf("BV1Gk4y1R7aQ", "BV1Pz4y1c7Xw", "BV1Mm4y1K8tE").map { Song(it, title = "曲 $it", artist = "", coverUrl = null) }
        // enqueueAll returns how many songs it accepted; all three are new, so it returns 3.
        assertEquals(3, app.downloadManager.enqueueAll(songs))
        // Waits until the manager publishes a summary, whose text then has to count all three
        // songs.
        until("summary") { app.downloadManager.events.value != null }
        assertEquals("已下载 3 首", app.downloadManager.events.value)
        val tracks = app.downloadedStore.state.value
        assertEquals(songs.map { it.bvid }.toSet(), tracks.map { it.bvid }.toSet())
        tracks.forEach { t ->
            val file = app.downloadedStore.fileOf(t)!!
            // Each stored track must point at an existing .m4a file whose length equals the size
            // recorded for it.
            assertTrue(file.exists() && file.length() == t.sizeBytes && file.name.endsWith(".m4a"))
            // The file has to begin with the served media's RIFF header, which shows its bytes
            // were written from offset zero.
            assertEquals("RIFF", file.readBytes().copyOf(4).decodeToString())
        }
        // A song that is already downloaded is refused, so enqueue returns false.
        assertFalse(app.downloadManager.enqueue(songs[0]))
    }

    /** A paused download keeps its partial file, and resuming asks only for the rest. */
    @Test fun aPausedDownloadResumesWhereItStopped() {
        // This one client both forwards proxied requests and later fetches the reference copy of
        // the media.
        val plain = OkHttpClient()
        // Collects the Range header of each media request, or null where there is none. Dispatch
        // runs on server threads, so every access is synchronized.
        val mediaRanges = mutableListOf<String?>()
        // In front of the stand-in: passes every request on, and sends media slowly enough to pause.
        val slow = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // Rebuilds the request on the API's base URL with the same path and headers,
                    // so a Range header from the app reaches the API unchanged.
                    val forward = Request.Builder().url(api.baseUrl + request.path).headers(request.headers).build()
                    return plain.newCall(forward).execute().use { r ->
                        val reply = MockResponse().setResponseCode(r.code).setBody(Buffer().write(r.body!!.bytes()))
                        // Only Content-Type and Content-Range are copied; MockResponse derives the
                        // body length itself from the buffer.
                        r.headers.filter { it.first in setOf("Content-Type", "Content-Range") }.forEach { reply.addHeader(it.first, it.second) }
                        if (!request.path!!.startsWith("/media/")) reply
                        else reply.throttleBody(256, 100, TimeUnit.MILLISECONDS).also { synchronized(mediaRanges) { mediaRanges += request.getHeader("Range") } }
                    }
                }
            }
            start()
        }
        // Points the app at the proxy; this must happen before enqueue so the download goes
        // through it.
        System.setProperty("taltebex.api", slow.url("/").toString().removeSuffix("/"))
        try {
            val dm = app.downloadManager
            val song = Song("BV1Gk4y1R7aQ", title = "星河旅人", artist = "", coverUrl = null)
            dm.enqueue(song)
            // Waiting for the first received bytes ensures the pause interrupts a transfer that
            // has started, leaving a non-empty .part file.
            until("first bytes") { dm.tasks.value.single().receivedBytes > 0 }
            dm.pause(song.bvid)
            // Gives the download a moment to stop before the partial file's length is read.
            Thread.sleep(500)
            val part = app.downloadedStore.musicDir()!!.listFiles()!!.single { it.name.endsWith(".part") }
            val kept = part.length()
            assertTrue(kept > 0)
            dm.resume(song.bvid)
            until("download") { app.downloadedStore.state.value.any { it.bvid == song.bvid } }
            // Exactly two media requests must reach the proxy: the first with no Range, and the
            // resume starting at the kept length. For example, 512 kept bytes give "bytes=512-".
            assertEquals(listOf(null, "bytes=$kept-"), synchronized(mediaRanges) { mediaRanges.toList() })
            // Fetches the full media directly from the API, without throttling, at the first
            // recorded media path, and compares it with the finished file byte for byte.
            val whole = plain.newCall(Request.Builder().url(api.baseUrl + slow.takeRequestWithPath("/media/")).build()).execute().use { it.body!!.bytes() }
            assertArrayEquals(whole, app.downloadedStore.fileOf(app.downloadedStore.state.value.single())!!.readBytes())
        } finally {
            // Runs even when an assertion fails, so the proxy server does not outlive the test.
            slow.shutdown()
        }
    }

    /**
     * takeRequest blocks until the next recorded request arrives. The loop discards requests whose
     * paths do not match and returns the first path that starts with prefix.
     */
    private fun MockWebServer.takeRequestWithPath(prefix: String): String {
        while (true) takeRequest().path!!.let { if (it.startsWith(prefix)) return it }
    }
}
