/*
 * Holds the app's user settings in a single in-memory StateFlow, backed by a preferences DataStore
 * file named "settings". The caller must call init first, because every disk access goes through
 * the stored application context. After that, load reads one snapshot from disk and replaces the
 * whole state. Each setter changes the in-memory state at once and then launches the disk write on
 * a background scope.
 */
package dev.taltebex.ui.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * DataStore-backed user settings, mirrored in memory as a StateFlow observed
 * by the UI; writes go to disk asynchronously.
 */
object SettingsStore {

    /**
     * Only id is written to disk, and load maps it back to the first entry with an equal id, so an
     * unknown saved id falls back to LOSSLESS.
     */
    enum class Quality(val id: Int, val label: String) {
        LOW(30216, "流畅 64K"),
        MEDIUM(30232, "清晰 132K"),
        HIGH(30280, "高清 192K"),
        LOSSLESS(0, "无损 FLAC"),
    }

    /**
     * These defaults are the same values load uses when a key is missing, so state looks the same
     * before and after a load of empty preferences.
     */
    data class SettingsState(
        val quality: Quality = Quality.LOSSLESS,
        val historyLimit: Int = 50,
        val danmakuMode: Int = 0,
        val danmakuEnabled: Boolean = true,
        val playbackSpeed: Float = 1.0f,
        val downloadConcurrency: Int = 1,
    )

    private val Context.dataStore by preferencesDataStore(name = "settings")
    private var appCtx: Context? = null
    /**
     * Throws IllegalStateException if init has not run, so load and every setter's write need init
     * first.
     */
    private fun ds() = checkNotNull(appCtx).dataStore

    /**
     * Only the first call takes effect, and it keeps the application context rather than the
     * passed one.
     */
    fun init(context: Context) { if (appCtx == null) appCtx = context.applicationContext }

    private val KEY_QUALITY = intPreferencesKey("audio_quality")
    private val KEY_HISTORY = intPreferencesKey("history_limit")
    private val KEY_DANMAKU = booleanPreferencesKey("danmaku_enabled")
    private val KEY_DANMAKU_MODE = intPreferencesKey("danmaku_mode")
    private val KEY_SPEED = floatPreferencesKey("playback_speed")
    private val KEY_DOWNLOAD_CONCURRENCY = intPreferencesKey("download_concurrency")

    /** Cycle steps offered by the player speed button. */
    val SPEED_STEPS = listOf(1f, 1.25f, 1.5f, 2f, 0.75f)

    private val _state = MutableStateFlow(SettingsState())
    val state: StateFlow<SettingsState> = _state.asStateFlow()

    /**
     * SupervisorJob keeps one failed write from cancelling the scope and blocking later writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Call this before any setter, since it overwrites the whole state with the disk values.
     */
    suspend fun load() {
        val p = ds().data.first()
        val q = p[KEY_QUALITY]?.let { saved -> Quality.entries.firstOrNull { it.id == saved } } ?: Quality.LOSSLESS
        val h = p[KEY_HISTORY] ?: 50
        val dm = p[KEY_DANMAKU] ?: true
        val dmm = p[KEY_DANMAKU_MODE] ?: 0
        // A missing or non-positive stored speed becomes 1f, for example 0f or -1f.
        val speed = (p[KEY_SPEED]?.takeIf { it > 0f } ?: 1f)
        // Out-of-range values are clamped, for example 0 becomes 1 and 5 becomes 3.
        val dc = (p[KEY_DOWNLOAD_CONCURRENCY] ?: 1).coerceIn(1, 3)
        _state.value = SettingsState(
            quality = q,
            historyLimit = h,
            danmakuMode = dmm,
            danmakuEnabled = dm,
            playbackSpeed = speed,
            downloadConcurrency = dc,
        )
    }

    fun setQuality(value: Quality) {
        _state.update { it.copy(quality = value) }
        scope.launch { ds().edit { it[KEY_QUALITY] = value.id } }
    }

    /**
     * No range check is done here or in load, so any Int is kept as given.
     */
    fun setHistoryLimit(value: Int) {
        _state.update { it.copy(historyLimit = value) }
        scope.launch { ds().edit { it[KEY_HISTORY] = value } }
    }

    fun setDanmakuEnabled(value: Boolean) {
        _state.update { it.copy(danmakuEnabled = value) }
        scope.launch { ds().edit { it[KEY_DANMAKU] = value } }
    }

    fun setDanmakuMode(value: Int) {
        _state.update { it.copy(danmakuMode = value) }
        scope.launch { ds().edit { it[KEY_DANMAKU_MODE] = value } }
    }

    fun setDownloadConcurrency(value: Int) {
        // This is the same 1..3 clamp that load applies, so for example 4 is stored as 3.
        val clamped = value.coerceIn(1, 3)
        _state.update { it.copy(downloadConcurrency = clamped) }
        scope.launch { ds().edit { it[KEY_DOWNLOAD_CONCURRENCY] = clamped } }
    }

    /**
     * Updates the in-memory state, persists [speed] asynchronously and then
     * passes it to [apply].
     */
    fun setPlaybackSpeed(speed: Float, apply: (Float) -> Unit) {
        _state.update { it.copy(playbackSpeed = speed) }
        scope.launch { ds().edit { it[KEY_SPEED] = speed } }
        // apply runs at once on the caller's thread, before the launched write has finished.
        apply(speed)
    }
}
