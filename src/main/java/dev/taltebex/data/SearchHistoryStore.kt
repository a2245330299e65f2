/*
 * Keeps recent search terms in memory as a StateFlow and mirrors them into one string preference,
 * joined by a separator. Call load first to fill the flow from storage. add, remove and clear each
 * update the flow at once and then write the joined list back.
 */
package dev.taltebex.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * 搜索历史（最多 20 条）：DataStore 持久化的 [StateFlow]。
 */
class SearchHistoryStore(context: Context) {
    private val ds = context.applicationContext.dataStore

    private val _history = MutableStateFlow<List<String>>(emptyList())
    val history: StateFlow<List<String>> = _history.asStateFlow()

    suspend fun load() {
        val raw = ds.data.first()[KEY].orEmpty()
        // Blank pieces are dropped, so a missing key yields an empty list rather than one empty
        // entry.
        _history.value = raw.split(SEP).filter { it.isNotBlank() }
    }

    /** 记入一条搜索词：去空白、去重（新词置顶）、限长 20。 */
    suspend fun add(term: String) {
        val trimmed = term.trim()
        if (trimmed.isEmpty()) return
        // Example: with [a, b], adding " b " gives [b, a], and a 21st term drops the oldest.
        val next = (listOf(trimmed) + _history.value.filterNot { it == trimmed }).take(20)
        _history.value = next
        ds.edit { it[KEY] = next.joinToString(SEP) }
    }

    suspend fun remove(term: String) {
        val next = _history.value.filterNot { it == term }
        _history.value = next
        ds.edit { it[KEY] = next.joinToString(SEP) }
    }

    suspend fun clear() {
        _history.value = emptyList()
        // Removing the key instead of writing an empty string reads back the same way in load.
        ds.edit { it.remove(KEY) }
    }

    private companion object {
        val Context.dataStore: DataStore<Preferences> by preferencesDataStore("search_history")
        val KEY = stringPreferencesKey("history")
        // 拼接历史条目用的分隔符
        const val SEP = "\u241F"
    }
}
