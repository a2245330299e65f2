/*
 * Keeps the theme choice in a StateFlow backed by a Preferences DataStore named ui_prefs. Call
 * load once to fill the state from disk. Until it finishes, observers see the defaults: dark on,
 * YELLOW, no custom hue. setDark and setSeed write to disk first and then update memory.
 * previewHue changes memory only, and persistHue later writes whatever hue is current.
 */
package dev.taltebex.ui.theme

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * 主题偏好持久化：深/浅 + 浅色种子色预设 / 自定义色相。
 * 状态用 StateFlow 承载，[load] 把 DataStore 读进来，预览调色只改内存、松手再落盘。
 */
class ThemeStore(context: Context) {

    private val datastore: DataStore<Preferences> = context.applicationContext.dataStore

    data class ThemeState(
        val dark: Boolean = true,
        /** 浅色模式的预设种子色（[customHue] 为 null 时生效）。 */
        val seed: ThemeSeed = ThemeSeed.YELLOW,
        /** 用户拖自定义调色时的色相（null=用预设）。 */
        val customHue: Float? = null,
    )

    private val _state = MutableStateFlow(ThemeState())
    val state: StateFlow<ThemeState> = _state.asStateFlow()

    suspend fun load() {
        /**
         * Reads one snapshot, so later changes on disk are not picked up.
         */
        val p = datastore.data.first()
        // 旧版 theme_mode → 新模型；无旧键时读新键。
        val legacy = p[KEY_LEGACY_MODE]
        val dark: Boolean
        val seed: ThemeSeed
        /**
         * A theme_mode value is moved once to the new keys and removed, so later choices are
         * read back. For example, "DARK" gives dark with YELLOW, and "CREAM" gives light with
         * CREAM.
         */
        if (legacy != null) {
            dark = legacy == "DARK"
            seed = when (legacy) {
                "CREAM" -> ThemeSeed.CREAM
                "INDIGO" -> ThemeSeed.INDIGO
                "GREEN" -> ThemeSeed.GREEN
                else -> ThemeSeed.YELLOW
            }
            datastore.edit {
                it[KEY_DARK] = dark
                it[KEY_SEED] = seed.name
                it.remove(KEY_LEGACY_MODE)
            }
        } else {
            dark = p[KEY_DARK] ?: true
            // An unknown seed name makes valueOf throw, and runCatching turns that into the YELLOW
            // fallback.
            seed = p[KEY_SEED]?.let { runCatching { ThemeSeed.valueOf(it) }.getOrNull() } ?: ThemeSeed.YELLOW
        }
        /**
         * customHue is read from its own key in both branches, so a saved hue takes effect
         * alongside either seed source.
         */
        _state.value = ThemeState(dark = dark, seed = seed, customHue = p[KEY_HUE])
    }

    suspend fun setDark(value: Boolean) {
        datastore.edit { it[KEY_DARK] = value }
        _state.update { it.copy(dark = value) }
    }

    /** 选预设：立即生效并清掉自定义色相。 */
    suspend fun setSeed(value: ThemeSeed) {
        datastore.edit {
            it[KEY_SEED] = value.name
            it.remove(KEY_HUE)
        }
        _state.update { it.copy(seed = value, customHue = null) }
    }

    /** 拖调色条时只定下色相（预览），不写盘；松手再调 [persistHue]。 */
    fun previewHue(hue: Float) {
        _state.update { it.copy(customHue = hue) }
    }

    suspend fun persistHue() {
        // Does nothing when no hue is set, for example right after setSeed cleared it.
        _state.value.customHue?.let { h -> datastore.edit { it[KEY_HUE] = h } }
    }

    private companion object {
        val Context.dataStore by preferencesDataStore(name = "ui_prefs")
        val KEY_DARK = booleanPreferencesKey("dark_mode")
        val KEY_SEED = stringPreferencesKey("light_seed")
        val KEY_HUE = floatPreferencesKey("custom_hue")
        val KEY_LEGACY_MODE = stringPreferencesKey("theme_mode")
    }
}
