/*
 * Stores one playback snapshot as a JSON string under a single key in a Preferences DataStore.
 * save encodes the whole Snapshot and overwrites that key, load reads the current preferences once
 * and decodes them, and clear removes the key. A missing key, failed read or bad JSON all yield a
 * default Snapshot, so callers check isEmpty instead of handling errors.
 */
package dev.taltebex.player

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 持久化「当前播放队列 + 位置 + 播放状态」。
 *
 * 注意区分两个字段：
 *   - [PersistedItem.bvid]          — 条目的稳定身份
 *   - [PersistedItem.uri]           — 交给播放器的 URI，可能缺失，所以是 nullable
 */
class PlaybackPersistenceStore(context: Context) {

    /**
     * Because uri and durationSec have defaults, stored JSON without them still decodes.
     */
    @Serializable
    data class PersistedItem(
        val bvid: String,
        val title: String,
        val artist: String,
        val cover: String?,
        val uri: String? = null,
        val durationSec: Long = 0,
    )

    /**
     * Every field has a default, so Snapshot() is the empty fallback that load returns.
     */
    @Serializable
    data class Snapshot(
        val items: List<PersistedItem> = emptyList(),
        val startIndex: Int = 0,
        val positionMs: Long = 0,
        val shuffle: Boolean = false,
        val repeatMode: Int = 0,
        val playWhenReady: Boolean = false,
    ) {
        val isEmpty: Boolean get() = items.isEmpty()
    }

    private val ds = context.applicationContext.dataStore
    /**
     * Unknown keys in stored JSON are skipped rather than making decode throw and fall back to
     * empty.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun save(snapshot: Snapshot) {
        ds.edit { it[KEY] = json.encodeToString(Snapshot.serializer(), snapshot) }
    }

    suspend fun load(): Snapshot {
        val raw = try {
            // first() takes the stored preferences once instead of following later updates.
            ds.data.first()[KEY]
        } catch (_: Exception) {
            // 读取失败时退化为空快照，不让启动链路崩掉。
            return Snapshot()
        } ?: return Snapshot()
        return try {
            json.decodeFromString(Snapshot.serializer(), raw)
        } catch (_: Exception) {
            Snapshot()
        }
    }

    suspend fun clear() {
        ds.edit { it.remove(KEY) }
    }

    private companion object {
        /**
         * The delegate builds one DataStore and reuses it, so all instances share the same file.
         */
        val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "playback_state")
        val KEY = stringPreferencesKey("snapshot")
    }
}
