/*
 * Checks the app's small persistent stores under Robolectric with a plain Application. Each test
 * edits a store, then builds a second instance and calls load() on it, proving the edits were
 * written out and not only kept in memory. It covers search history, play history with its limit
 * taken from SettingsStore, local playlists, and saved collections.
 */
package dev.taltebex.data

import android.app.Application
import org.robolectric.RuntimeEnvironment
import dev.taltebex.domain.Song
import dev.taltebex.ui.settings.SettingsStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoresTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private fun song(n: Int) = Song("BV$n", title = "t$n", artist = "a", coverUrl = null)

    @Test fun searchHistoryKeepsNewestFirstWithoutDuplicatesAndCapsAtTwenty() = runBlocking {
        val store = SearchHistoryStore(app)
        (1..22).forEach { store.add("q$it") }
        // The padded " q21 " is trimmed and matches the existing entry, which moves to the front
        // instead of appearing twice, giving q21, q22, q20.
        store.add(" q21 ")
        assertEquals(20, store.history.value.size)
        assertEquals(listOf("q21", "q22", "q20"), store.history.value.take(3))
        // A fresh store that loads from storage must list the same entries in the same order.
        val reloaded = SearchHistoryStore(app).apply { load() }
        assertEquals(store.history.value, reloaded.history.value)
        store.clear()
        // Clearing is persisted as well: a newly loaded store comes up empty.
        assertTrue(SearchHistoryStore(app).apply { load() }.history.value.isEmpty())
    }

    @Test fun playHistoryFollowsTheLimitSetting() = runBlocking {
        SettingsStore.init(app)
        // The limit is set before the store records anything.
        SettingsStore.setHistoryLimit(3)
        val store = PlayHistoryStore(app)
        // Replaying BV1 moves it to the front, and recording BV4 with a limit of 3 then drops BV2,
        // leaving 4, 1, 3.
        listOf(1, 2, 3, 1, 4).forEach { store.record(song(it)) }
        assertEquals(listOf("BV4", "BV1", "BV3"), store.history.value.map { it.bvid })
        assertEquals(store.history.value, PlayHistoryStore(app).apply { load() }.history.value)
        // SettingsStore is an object shared by the whole test run, so the limit is put back to 50
        // for other tests.
        SettingsStore.setHistoryLimit(50)
    }

    @Test fun localPlaylistEditsPersist() = runBlocking {
        val store = LocalPlaylistStore(app)
        val id = store.create(" 跑步 ")
        assertTrue(store.addSong(id, song(1)))
        assertTrue(store.addSong(id, song(2)))
        // Adding a song that is already in the playlist returns false and leaves the list
        // unchanged.
        assertFalse(store.addSong(id, song(1)))
        store.rename(id, "晨跑")
        store.removeSong(id, "BV1")
        // After the rename and the removal, a reloaded store holds exactly one playlist.
        val pl = LocalPlaylistStore(app).apply { load() }.playlists.value.single()
        assertEquals("晨跑", pl.name)
        assertEquals(listOf("BV2"), pl.bvids)
        store.delete(id)
        assertTrue(store.playlists.value.isEmpty())
    }

    @Test fun collectionsMoveToFrontAndRemoveBySeason() = runBlocking {
        val store = CollectionStore(app)
        store.add(SavedCollection(1, 10, "A"))
        store.add(SavedCollection(2, 20, "B"))
        // Re-adding the entry with season 10 replaces the stored one, so its new title A2 appears
        // and moves to the front ahead of B.
        store.add(SavedCollection(1, 10, "A2"))
        assertEquals(listOf("A2", "B"), CollectionStore(app).apply { load() }.state.value.map { it.title })
        // Removal is keyed on seasonId alone, so only the entry with season 10 remains.
        store.removeBySeasonId(20)
        assertEquals(listOf(10L), store.state.value.map { it.seasonId })
    }
}
