/*
 * Persists login cookies and account profile fields in a Preferences DataStore and mirrors them
 * into an in-memory StateFlow snapshot. Every write method edits the store first and then calls
 * load, which reads a fresh snapshot of the stored preferences and replaces the state value.
 * Subscribers therefore see what was persisted rather than the arguments passed in, and load hands
 * the request cookie and VIP flag to BiliHttp at once. load must also be called once at startup,
 * because state starts as an empty AuthState. The nested AuthState
 * derives the login, VIP and refresh flags and the request cookie header from that snapshot.
 */
package dev.taltebex.data.auth

import android.content.Context
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.taltebex.data.BiliHttp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * 凭据存取：基于 Preferences DataStore。
 *
 * 关键设计：
 * - 维护 [state]（StateFlow）供订阅；任何 set/clear 后同步刷新
 * - 持久化的 Kv 在 [load] 时写入 [state]
 */
class AuthStore(context: Context) {

    /**
     * Taken from the application context, so this store never holds a reference to a shorter-lived
     * Context passed in.
     */
    private val datastore = context.applicationContext.dataStore

    /**
     * Starts as the all-default AuthState, so isLoggedIn reads false until load has run.
     */
    private val _state = MutableStateFlow(AuthState())
    /** 全局登录状态 */
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /** 把磁盘 Kv 注入 [state]。 */
    suspend fun load() {
        // first() takes a single snapshot of the stored preferences and stops collecting, so load
        // does not keep watching the store.
        val p = datastore.data.first()
        // Missing keys become null, while level and coin fall back to 0 and 0.0, so a store with
        // no profile yields the same values as the AuthState defaults.
        val cur = AuthState(
            sessData = p[KEY_SESS],
            biliJct = p[KEY_JCT],
            dedeUserId = p[KEY_UID],
            acTimeValue = p[KEY_AC_TIME],
            uname = p[KEY_UNAME],
            face = p[KEY_FACE],
            vipLabel = p[KEY_VIP],
            level = p[KEY_LEVEL] ?: 0,
            coin = p[KEY_COIN] ?: 0.0,
        )
        // Assigning the value emits to collectors only when the new AuthState differs by equals,
        // so reloading unchanged data emits nothing.
        _state.value = cur
        // 请求头随快照同步更新：登录、续期后紧接着的请求就带上新 Cookie，不等 TalteBexApp 的收集器。
        BiliHttp.authCookie = cur.cookieHeader()
        BiliHttp.vipAccount = cur.isVip
    }

    /** 写入 Cookie 三件套；acTimeValue 为 null 时删除已存的 ac_time_value */
    suspend fun saveCookies(
        sessData: String,
        biliJct: String,
        dedeUserId: String,
        acTimeValue: String? = null,
    ) {
        // All keys in one edit block are committed together, so a reader never sees only part of
        // the cookie set.
        datastore.edit {
            it[KEY_SESS] = sessData
            it[KEY_JCT] = biliJct
            it[KEY_UID] = dedeUserId
            if (acTimeValue != null) {
                it[KEY_AC_TIME] = acTimeValue
            } else {
                // Removing the key stops an ac_time_value from an earlier save from keeping
                // canRefresh true after a save that supplies none.
                it.remove(KEY_AC_TIME)
            }
        }
        // Reloads from disk after the edit commits, so state reflects exactly what was stored.
        load()
    }

    /** 写入刷新后的 Cookie 三件套与 ac_time_value */
    suspend fun saveRefreshed(
        sessData: String,
        biliJct: String,
        dedeUserId: String,
        acTimeValue: String,
    ) {
        datastore.edit {
            it[KEY_SESS] = sessData
            it[KEY_JCT] = biliJct
            it[KEY_UID] = dedeUserId
            it[KEY_AC_TIME] = acTimeValue
        }
        load()
    }

    /** 写入账户画像（uname + 头像 + VIP 标签 + 等级 + 金币） */
    suspend fun saveProfile(
        uname: String?,
        face: String?,
        vipLabel: String?,
        level: Int = 0,
        coin: Double = 0.0,
    ) {
        datastore.edit {
            // A null argument deletes its key, so a profile save never keeps a name, avatar or
            // label from an earlier save.
            if (uname != null) it[KEY_UNAME] = uname else it.remove(KEY_UNAME)
            if (face != null) it[KEY_FACE] = face else it.remove(KEY_FACE)
            if (vipLabel != null) it[KEY_VIP] = vipLabel else it.remove(KEY_VIP)
            // level and coin are always written, and callers that omit them store 0 and 0.0.
            it[KEY_LEVEL] = level
            it[KEY_COIN] = coin
        }
        load()
    }

    /** 退出登录——清除凭据与画像的全部 Kv 并同步刷空 state */
    suspend fun logout() {
        // Removes every key this class writes, so after load all AuthState fields return to their
        // defaults and isLoggedIn becomes false.
        datastore.edit {
            it.remove(KEY_SESS)
            it.remove(KEY_JCT)
            it.remove(KEY_UID)
            it.remove(KEY_AC_TIME)
            it.remove(KEY_UNAME)
            it.remove(KEY_FACE)
            it.remove(KEY_VIP)
            it.remove(KEY_LEVEL)
            it.remove(KEY_COIN)
        }
        load()
    }

    /** 全局登录态快照。所有字段 nullable，未登录即全 null / 默认值。 */
    data class AuthState(
        val sessData: String? = null,
        val biliJct: String? = null,
        val dedeUserId: String? = null,
        val acTimeValue: String? = null,
        val uname: String? = null,
        val face: String? = null,
        val vipLabel: String? = null,
        val level: Int = 0,
        val coin: Double = 0.0,
    ) {
        /** 已登录 ⟺ sessData 非空 */
        val isLoggedIn: Boolean get() = !sessData.isNullOrBlank()
        /** vipLabel 非空 ⟺ VIP */
        val isVip: Boolean get() = !vipLabel.isNullOrBlank()
        /** 可发起刷新 ⟺ 已登录 且 有 ac_time_value */
        val canRefresh: Boolean get() = isLoggedIn && !acTimeValue.isNullOrBlank()

        /** 拼出请求所需的 Cookie 头；无任何字段时返回 null。 */
        fun cookieHeader(): String? {
            // Pairs are appended in a fixed order and blank values are skipped. With all three set
            // to a, b and c, the result is SESSDATA=a; bili_jct=b; DedeUserID=c.
            val sb = StringBuilder()
            if (!sessData.isNullOrBlank()) sb.append("SESSDATA=").append(sessData)
            if (!biliJct.isNullOrBlank()) sb.append("; bili_jct=").append(biliJct)
            if (!dedeUserId.isNullOrBlank()) sb.append("; DedeUserID=").append(dedeUserId)
            // When every field is blank the builder stays empty, and ifBlank turns that into null.
            return sb.toString().ifBlank { null }
        }
    }

    /** Cookie 三件套解析产物 */
    data class ParsedCookie(val sessData: String, val biliJct: String, val dedeUserId: String) {
        companion object {
            /** 从粘贴的 Cookie 文本（name=value，以分号或换行分隔）取出三件套；缺任何一项返回 null。 */
            fun parse(text: String): ParsedCookie? {
                val map = text.split(';', '\n').mapNotNull { part ->
                    part.trim().split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() }
                }.toMap()
                val sess = map["SESSDATA"]?.takeIf { it.isNotBlank() } ?: return null
                val jct = map["bili_jct"]?.takeIf { it.isNotBlank() } ?: return null
                val uid = map["DedeUserID"]?.takeIf { it.isNotBlank() } ?: return null
                return ParsedCookie(sess, jct, uid)
            }
        }
    }

    private companion object {
        /**
         * Declared as a Context extension inside the private companion, so only this class can
         * reach the store named auth.
         */
        val Context.dataStore by preferencesDataStore(name = "auth")
        val KEY_SESS = stringPreferencesKey("sessdata")
        val KEY_JCT = stringPreferencesKey("bili_jct")
        val KEY_UID = stringPreferencesKey("dede_user_id")
        val KEY_AC_TIME = stringPreferencesKey("ac_time_value")
        val KEY_UNAME = stringPreferencesKey("uname")
        val KEY_FACE = stringPreferencesKey("face")
        /** 非空 ⟺ 是 VIP */
        val KEY_VIP = stringPreferencesKey("vip_label")
        /**
         * level and coin use typed int and double keys, so load reads them back without parsing.
         */
        val KEY_LEVEL = intPreferencesKey("level")
        val KEY_COIN = doublePreferencesKey("coin")
    }
}
