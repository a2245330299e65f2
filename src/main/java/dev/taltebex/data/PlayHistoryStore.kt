/*
 * Keeps a newest-first play history in a StateFlow and persists it as one JSON string in a
 * preferences DataStore. load decodes that string into the flow, and record updates the flow
 * first, then writes the same list back. Call load before record, or record will overwrite the
 * stored entries.
 */
package dev.taltebex.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dev.taltebex.domain.Song
import dev.taltebex.ui.settings.SettingsStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class PlayHistoryStore(context: Context) {
    /**
     * Extra keys in the stored JSON are ignored and do not stop decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val datastore = context.applicationContext.playHistoryDataStore
    private val _history = MutableStateFlow<List<Song>>(emptyList())
    val history: StateFlow<List<Song>> = _history.asStateFlow()

    suspend fun load() {
        // A missing key reads as an empty list, and unreadable JSON also falls back to an empty
        // list.
        val raw = datastore.data.first()[KEY] ?: "[]"
        val entries = runCatching {
            json.decodeFromString(ListSerializer(HistoryEntry.serializer()), raw)
        }.getOrDefault(emptyList())
        _history.value = entries.map { it.toSong() }
    }

    suspend fun record(song: Song) {
        if (song.bvid.isBlank() || song.title.isBlank()) return
        val entry = song.toEntry()
        val limit = SettingsStore.state.value.historyLimit
        // Newest entry first, dropping any older entry for the same video
        val newList = listOf(entry) + _history.value.map { it.toEntry() }.filter { it.bvid != entry.bvid }
        // A limit of zero or less keeps every entry; for example, with a limit of 3 and history
        // [A,B,C], recording D gives [D,A,B].
        val limited = if (limit > 0) newList.take(limit) else newList
        _history.value = limited.map { it.toSong() }
        datastore.edit {
            it[KEY] = json.encodeToString(ListSerializer(HistoryEntry.serializer()), limited)
        }
    }

    private fun Song.toEntry() = HistoryEntry(bvid, title, artist, coverUrl, durationSec)
    /**
     * Loaded songs always carry null and 0L in the two Song arguments that history does not store.
     */
    private fun HistoryEntry.toSong() = Song(bvid, null, 0L, title, artist, coverUrl, durationSec)

    private companion object {
        val KEY = stringPreferencesKey("entries_json")
    }
}
