/*
 * Keeps a list of SavedCollection entries in a StateFlow and stores it as one JSON string in a
 * preferences DataStore. Call load first to fill the state. add and both remove methods build a
 * new list from the current state and pass it to persist.
 */
package dev.taltebex.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

internal val Context.collectionDataStore: DataStore<Preferences> by preferencesDataStore(name = "collections")

class CollectionStore(context: Context) {
    private val datastore = context.applicationContext.collectionDataStore

    private val _state = MutableStateFlow<List<SavedCollection>>(emptyList())
    val state: StateFlow<List<SavedCollection>> = _state.asStateFlow()

    private val json = Json { ignoreUnknownKeys = true }

    suspend fun load() {
        // If nothing is stored, the state stays as it was. JSON that fails to decode resets the
        // state to empty.
        val raw = datastore.data.first()[stringPreferencesKey(KEY)] ?: return
        _state.value = runCatching {
            json.decodeFromString(ListSerializer(SavedCollection.serializer()), raw)
        }.getOrDefault(emptyList())
    }

    suspend fun add(item: SavedCollection) {
        // The new item goes first and replaces any entry with the same mid and seasonId, so adding
        // it again moves it to the front.
        val updated = listOf(item) + _state.value.filterNot {
            it.mid == item.mid && it.seasonId == item.seasonId
        }
        persist(updated)
    }

    suspend fun remove(mid: Long, seasonId: Long) {
        persist(_state.value.filterNot { it.mid == mid && it.seasonId == seasonId })
    }

    /**
     * Drops every entry with this seasonId, whatever its mid.
     */
    suspend fun removeBySeasonId(seasonId: Long) {
        persist(_state.value.filterNot { it.seasonId == seasonId })
    }

    private suspend fun persist(list: List<SavedCollection>) {
        // Observers see the new list before the disk write finishes.
        _state.value = list
        datastore.edit {
            it[stringPreferencesKey(KEY)] = json.encodeToString(
                ListSerializer(SavedCollection.serializer()), list
            )
        }
    }

    private companion object {
        const val KEY = "collections"
    }
}
