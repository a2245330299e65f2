/*
 * Keeps local playlists in memory as a StateFlow and mirrors every change into one JSON string in
 * a Preferences DataStore. Call load first to fill the flow from disk. Each change builds a new
 * list from the current flow value and hands it to persist, which publishes the list and then
 * writes it.
 */
package dev.taltebex.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.taltebex.domain.Song
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

internal val Context.localPlaylistsDataStore: DataStore<Preferences> by preferencesDataStore(name = "local_playlists")

// Keeps user-created local playlists as JSON in their own DataStore.
class LocalPlaylistStore(context: Context) {
  private val datastore = context.applicationContext.localPlaylistsDataStore
  private val json = Json { ignoreUnknownKeys = true }
  private val _playlists = MutableStateFlow<List<LocalPlaylist>>(emptyList())
  val playlists: StateFlow<List<LocalPlaylist>> = _playlists.asStateFlow()

  /** Load persisted playlists into memory; unreadable data yields an empty list. */
  suspend fun load() {
    // If nothing has been stored yet, the in-memory list stays as it is, which is empty at
    // construction.
    val raw = datastore.data.first()[KEY] ?: return
    _playlists.value = runCatching {
      json.decodeFromString(ListSerializer(LocalPlaylist.serializer()), raw)
    }.getOrDefault(emptyList())
  }

  /** Create a new empty playlist; returns its id (newest first). */
  suspend fun create(name: String): Long {
    // The current time in milliseconds serves as the id. The new playlist is put at the front so
    // the list stays newest first.
    val id = System.currentTimeMillis()
    persist(listOf(LocalPlaylist(id, name.trim(), System.currentTimeMillis())) + _playlists.value)
    return id
  }

  suspend fun delete(id: Long) = persist(_playlists.value.filterNot { it.id == id })

  suspend fun rename(id: Long, name: String) {
    // Blank names are ignored. An unknown id leaves every playlist unchanged, but the list is
    // still written again.
    if (name.isBlank()) return
    persist(_playlists.value.map { if (it.id == id) it.copy(name = name.trim()) else it })
  }

  /** Add a song (de-duped per playlist). Returns false if the playlist is missing or already has it. */
  suspend fun addSong(id: Long, song: Song): Boolean {
    val target = _playlists.value.find { it.id == id } ?: return false
    // Duplicates are matched by bvid only, so the same bvid with different metadata still counts
    // as present.
    if (target.tracks.any { it.bvid == song.bvid }) return false
    persist(_playlists.value.map {
      if (it.id == id) it.copy(tracks = it.tracks + song.toLocalTrack()) else it
    })
    return true
  }

  suspend fun removeSong(id: Long, bvid: String) = removeSongs(id, listOf(bvid))

  suspend fun removeSongs(id: Long, bvids: Collection<String>) {
    if (bvids.isEmpty()) return
    // A set gives each track a hash lookup and folds repeated bvids together, so removing ["a",
    // "a"] acts like removing ["a"].
    val remove = bvids.toSet()
    persist(_playlists.value.map {
      if (it.id == id) it.copy(tracks = it.tracks.filterNot { t -> t.bvid in remove }) else it
    })
  }

  private suspend fun persist(list: List<LocalPlaylist>) {
    // The flow is updated before the disk write, so observers see the change even if the write is
    // still pending or fails.
    _playlists.value = list
    datastore.edit { it[KEY] = json.encodeToString(ListSerializer(LocalPlaylist.serializer()), list) }
  }

  private companion object {
    val KEY = stringPreferencesKey("playlists_json")
  }
}
