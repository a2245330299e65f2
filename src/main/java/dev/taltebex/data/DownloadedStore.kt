/*
 * Keeps an index of downloaded audio tracks as one JSON string in a Preferences DataStore, mirrors
 * it in a StateFlow, and reconciles it with the files in the app's external Music directory. load
 * decodes the index and drops entries whose files are gone. add, remove and scanOrphans all start
 * from the in-memory list and write through persist. If load has not run yet, that list is empty,
 * and persist replaces the stored index with whatever the mutator built.
 */
package dev.taltebex.data

import android.content.Context
import android.os.Environment
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 本地下载索引。音频文件放应用外部存储的 Music 目录，这里只存索引（bvid→元信息）。
 * 与文件双向自愈：删文件=记录消失；索引丢失=扫描补回来（标题丢失时按文件名命名）。
 */
class DownloadedStore(context: Context) {

    private val appContext = context.applicationContext
    private val datastore: DataStore<Preferences> = appContext.downloadedDataStore
    /**
     * Both add and scanOrphans put new entries at the front of this list.
     */
    private val _state = MutableStateFlow<List<DownloadedTrack>>(emptyList())
    val state: StateFlow<List<DownloadedTrack>> = _state.asStateFlow()
    /**
     * Decoding still succeeds when the stored JSON has fields that DownloadedTrack does not
     * declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * This returns null when external storage is unavailable, and every caller treats null as "no
     * file".
     */
    fun musicDir(): File? = appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC)

    fun fileOf(track: DownloadedTrack): File? = musicDir()?.resolve(track.fileName)

    /** 读索引；同时过滤掉文件已不存在的条目（被外部删除） */
    suspend fun load() {
        // When nothing is stored yet, state keeps its current value.
        val raw = datastore.data.first()[KEY] ?: return
        // A stored string that fails to decode becomes an empty list instead of throwing.
        val list = runCatching { json.decodeFromString(ListSerializer(DownloadedTrack.serializer()), raw) }
            .getOrDefault(emptyList())
        _state.value = list.filter { fileOf(it)?.exists() == true }
    }

    suspend fun add(track: DownloadedTrack) {
        // Any existing entry with the same bvid is replaced, so each bvid appears only once.
        val merged = listOf(track) + _state.value.filter { it.bvid != track.bvid }
        persist(merged)
    }

    /** 删除文件 + 索引，返回文件是否已删掉（文件本就不存在也算删掉） */
    suspend fun remove(bvid: String): Boolean {
        val track = _state.value.find { it.bvid == bvid } ?: return false
        // A null directory or an already missing file counts as deleted. The index entry is
        // dropped even when delete returns false.
        val deleted = fileOf(track)?.let { if (it.exists()) it.delete() else true } ?: true
        persist(_state.value.filter { it.bvid != bvid })
        return deleted
    }

    /** 索引自愈：目录里有文件但索引里没记录 → 补回索引 */
    suspend fun scanOrphans() {
        val dir = musicDir() ?: return
        // 文件被外部删了 → 清掉对应索引（先前 state 里写着存在，此处纠正）
        val alive = _state.value.filter { fileOf(it)?.exists() == true }
        // The index is written only when at least one entry was dropped.
        if (alive.size != _state.value.size) persist(alive)
        val known = alive.map { it.fileName }.toSet()
        val orphans = dir.listFiles { f -> f.isFile && (f.name.endsWith(".m4a") || f.name.endsWith(".mp4") || f.name.endsWith(".mka")) }
            ?.filter { it.name !in known }
            ?.sortedByDescending { it.lastModified() }
            ?: return
        if (orphans.isEmpty()) return
        val recovered = orphans.map { f ->
            // 文件名 = "{docId}_{标题}.ext"；docId 是 av 号或 BV 号 → bvid 直接用 docId
            val baseName = f.name.substringBeforeLast('.')
            // For "BV1x_Song.m4a", docId is "BV1x" and title is "Song". For "song.m4a", the prefix
            // is neither BV nor av, so both bvid and title are "song".
            val docId = baseName.substringBefore('_')
            val isBv = docId.startsWith("BV", true) || docId.startsWith("av", true)
            val title = if (isBv) baseName.substringAfter('_').ifBlank { baseName } else baseName
            DownloadedTrack(bvid = if (isBv) docId else baseName, title = title,
                artist = "", coverUrl = null, durationSec = 0, fileName = f.name,
                sizeBytes = f.length(), downloadedAt = f.lastModified())
        }
        // By this point _state.value equals alive. Recovered files, newest modified first, go
        // ahead of the known entries.
        persist(recovered + _state.value)
    }

    private suspend fun persist(list: List<DownloadedTrack>) {
        // Observers see the new list before the DataStore write finishes.
        _state.value = list
        datastore.edit { it[KEY] = json.encodeToString(ListSerializer(DownloadedTrack.serializer()), list) }
    }

    private companion object {
        private val Context.downloadedDataStore by preferencesDataStore(name = "downloaded")
        private val KEY = stringPreferencesKey("tracks")
    }
}
