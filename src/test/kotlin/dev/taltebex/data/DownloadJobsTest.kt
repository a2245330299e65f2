package dev.taltebex.data

import dev.taltebex.AppTest
import dev.taltebex.TalteBexApp
import dev.taltebex.domain.Song
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class DownloadJobsTest : AppTest() {
    @Test fun songsDownloadToFilesOnceEach() {
        val app = RuntimeEnvironment.getApplication() as TalteBexApp
        val songs = listOf("BV1Gk4y1R7aQ", "BV1Pz4y1c7Xw", "BV1Mm4y1K8tE").map { Song(it, title = "曲 $it", artist = "", coverUrl = null) }
        assertEquals(3, app.downloadManager.enqueueAll(songs))
        val end = System.currentTimeMillis() + 15_000
        while (app.downloadManager.events.value == null) { check(System.currentTimeMillis() < end) { "no summary" }; Thread.sleep(50) }
        assertEquals("已下载 3 首", app.downloadManager.events.value)
        val tracks = app.downloadedStore.state.value
        assertEquals(songs.map { it.bvid }.toSet(), tracks.map { it.bvid }.toSet())
        tracks.forEach { t ->
            val file = app.downloadedStore.fileOf(t)!!
            assertTrue(file.exists() && file.length() == t.sizeBytes && file.name.endsWith(".m4a"))
            assertEquals("RIFF", file.readBytes().copyOf(4).decodeToString())
        }
        assertFalse(app.downloadManager.enqueue(songs[0]))
    }
}
