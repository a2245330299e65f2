/*
 * Renews a logged-in web session's cookies through a fixed chain of HTTP calls. It asks the
 * passport host whether renewal is due, then RSA-encrypts "refresh_" plus the server timestamp
 * with the embedded key to build a page path. It scrapes refresh_csrf from that page, POSTs it
 * with the old refresh token, and reads the new cookies from Set-Cookie. checkAndRefresh is the
 * only entry that orders these steps, running each blocking helper on Dispatchers.IO under one
 * Mutex. Every request carries the same desktop User-Agent, a www Referer and a Cookie header
 * built from the current session values.
 */
package dev.taltebex.data.auth

import android.util.Base64
import dev.taltebex.data.BiliHttp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.Request
import java.io.IOException
import java.security.KeyFactory
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * Cookie 续期:
 *  1. 请求 /cookie/info 问服务器 refresh 标志
 *  2. refresh=false → 跳过
 *  3. refresh=true → 爬 refresh_csrf + POST /cookie/refresh + confirm
 *  4. 成功: 返回新 SESSDATA / bili_jct / DedeUserID / refresh_token
 *
 * 防重复:
 *  - mutex:并发只允许一个走完整流程
 *  - refreshedThisProcess:同进程成功一次后,后续调用直接跳过
 */
object CookieRefresh {

    /**
     * Outcome of one renewal attempt; Failed carries a readable reason and Success carries the
     * four values the caller must store.
     */
    sealed interface Result {
        /**
         * acTimeValue holds the new refresh_token taken from the response body, not from a cookie.
         */
        data class Success(
            val sessData: String,
            val biliJct: String,
            val dedeUserId: String,
            val acTimeValue: String,
        ) : Result

        /** 没必要刷新 (refresh=false 或已成功过) */
        data object NotNeeded : Result

        data class Failed(val reason: String) : Result
    }

    private val mutex = Mutex()
    /**
     * Read and set only inside mutex.withLock; nothing resets it, so once true every later call
     * returns NotNeeded until the process restarts.
     */
    private var refreshedThisProcess = false
    private const val PASSPORT = "https://passport.bilibili.com"
    private const val WWW = "https://www.bilibili.com"

    /**
     * 已成功过一次的进程内,本次直接返回 NotNeeded。
     */
    suspend fun checkAndRefresh(auth: AuthStore.AuthState): Result = mutex.withLock {
        // Checked before canRefresh, so a call after a success reports NotNeeded even if the
        // passed state lacks ac_time_value.
        if (refreshedThisProcess) return@withLock Result.NotNeeded
        if (!auth.canRefresh) return@withLock Result.Failed("缺少 ac_time_value,无法续期(需重新扫码)")

        // Missing session values fail fast; a missing DedeUserID becomes an empty string, which
        // cookieHeader then leaves out.
        val sess = auth.sessData ?: return@withLock Result.Failed("无 SESSDATA")
        val jct = auth.biliJct ?: return@withLock Result.Failed("无 bili_jct")
        val uid = auth.dedeUserId.orEmpty()
        val acTime = auth.acTimeValue ?: return@withLock Result.Failed("无 ac_time_value")

        try {
            // null means a non-2xx status or an empty body; network errors throw instead and land
            // in the catch below.
            val response = withContext(Dispatchers.IO) { fetchCookieInfo(sess, jct, uid) }
                ?: return@withLock Result.Failed("cookie/info 请求失败")
            if (response.code != 0) return@withLock Result.Failed("cookie/info code=${response.code}")

            val data = response.data ?: return@withLock Result.Failed("cookie/info 无数据")
            // refresh=false ends here without touching refreshedThisProcess, so a later call asks
            // the server again.
            if (!data.refresh) return@withLock Result.NotNeeded

            // The timestamp returned by cookie/info is what correspondPath encrypts into the page
            // path.
            val refreshCsrf = withContext(Dispatchers.IO) {
                fetchRefreshCsrf(sess, jct, uid, data.timestamp)
            } ?: return@withLock Result.Failed("获取 refresh_csrf 失败")

            val result = withContext(Dispatchers.IO) {
                refreshCookies(sess, jct, uid, acTime, refreshCsrf)
            }
            // Only Success sets the flag; Failed leaves it false so a later call retries the whole
            // chain.
            when (result) {
                is Result.Success -> refreshedThisProcess = true
                else -> Unit
            }
            result
        } catch (e: Exception) {
            // Exceptions from any step, including JSON decoding and crypto setup, become Failed
            // with the message or, if there is none, the class name.
            Result.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    // ---------- 1. /cookie/info ----------

    @Serializable
    internal data class CookieInfoResponse(
        val code: Int = -1,
        val data: CookieInfoData? = null,
    )

    /**
     * Missing fields decode to defaults: refresh false and timestamp 0 here, and code -1 in the
     * wrapper, which the caller treats as failure.
     */
    @Serializable
    internal data class CookieInfoData(
        val refresh: Boolean = false,
        val timestamp: Long = 0,
    )

    /**
     * ignoreUnknownKeys lets responses carry extra fields without failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The csrf query parameter repeats bili_jct, which is also sent in the Cookie header.
     */
    internal fun fetchCookieInfo(sess: String, jct: String, uid: String): CookieInfoResponse? {
        val url = "$PASSPORT/x/passport-login/web/cookie/info?csrf=$jct"
        val req = Request.Builder()
            .url(url)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
            )
            .header("Referer", "$WWW/")
            .header("Cookie", cookieHeader(sess, jct, uid))
            .get()
            .build()
        // use closes the response on every path, including the early returns inside the block.
        return BiliHttp.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body?.string() ?: return null
            json.decodeFromString<CookieInfoResponse>(body)
        }
    }

    // ---------- 2. correspondPath: RSA-OAEP-SHA256 ----------

    /**
     * 用公钥 (base64 X.509) 以 RSA-OAEP 加密 refresh_${timestamp},输出 hex。
     *
     * Android:`Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")`
     * + OAEPParameterSpec 显式 MGF1 / SHA-256。
     */
    private fun correspondPath(timestamp: Long): String {
        // Line breaks are removed so the key is one base64 string before decoding to DER.
        val pubKeyBase64 = PUBLIC_KEY_PEM
            .replace("\n", "")

        val der = Base64.decode(pubKeyBase64, Base64.DEFAULT)
        val keyFactory = KeyFactory.getInstance("RSA")
        val publicKey = keyFactory.generatePublic(X509EncodedKeySpec(der))

        // The explicit OAEPParameterSpec pins both the OAEP digest and the MGF1 digest to SHA-256.
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        val spec = OAEPParameterSpec(
            "SHA-256",
            "MGF1",
            MGF1ParameterSpec.SHA256,
            PSource.PSpecified.DEFAULT,
        )
        cipher.init(Cipher.ENCRYPT_MODE, publicKey, spec)
        // With timestamp 1700000000 the plaintext is the 18 bytes of "refresh_1700000000"; OAEP
        // padding is randomized, so the hex differs on each call.
        val encrypted = cipher.doFinal("refresh_$timestamp".toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, read as unsigned: byte -1 gives "ff" and
        // byte 10 gives "0a".
        return encrypted.joinToString("") { "%02x".format(it) }
    }

    // ---------- 3. /correspond HTML 爬 refresh_csrf ----------

    internal fun fetchRefreshCsrf(
        sess: String,
        jct: String,
        uid: String,
        timestamp: Long,
    ): String? {
        // The encrypted hex becomes the last path segment under /correspond/1/.
        val path = correspondPath(timestamp)
        val req = Request.Builder()
            .url("$WWW/correspond/1/$path")
            .header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
            )
            .header("Referer", "$WWW/")
            .header("Cookie", cookieHeader(sess, jct, uid))
            .get()
            .build()
        return BiliHttp.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val html = resp.body?.string() ?: return null
            // The lazy group stops at the first closing div after the 1-name element, and because
            // '.' skips newlines the value must sit on one line; no match gives null.
            Regex("<div id=\"1-name\">(.+?)</div>").find(html)?.groupValues?.get(1)
        }
    }

    // ---------- 4. POST /cookie/refresh ----------

    @Serializable
    private data class RefreshResponse(
        val code: Int = -1,
        val message: String = "",
        val data: RefreshData? = null,
    )

    /**
     * Only refresh_token is read from data; a missing one defaults to empty and is rejected below.
     */
    @Serializable
    private data class RefreshData(
        @SerialName("refresh_token")
        val refreshToken: String = "",
    )

    internal fun refreshCookies(
        sess: String,
        jct: String,
        uid: String,
        acTime: String,
        refreshCsrf: String,
    ): Result {
        /**
         * refresh_token sends the current ac_time_value; source is fixed to main_web.
         */
        val form = FormBody.Builder()
            .add("csrf", jct)
            .add("refresh_csrf", refreshCsrf)
            .add("refresh_token", acTime)
            .add("source", "main_web")
            .build()
        val req = Request.Builder()
            .url("$PASSPORT/x/passport-login/web/cookie/refresh")
            .header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
            )
            .header("Referer", "$WWW/")
            .header("Cookie", cookieHeader(sess, jct, uid))
            .post(form)
            .build()
        return BiliHttp.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return Result.Failed("refresh HTTP ${resp.code}")
            val body = resp.body?.string().orEmpty()
            // An empty or malformed body throws here, and checkAndRefresh turns that into Failed.
            val parsed = json.decodeFromString<RefreshResponse>(body)
            if (parsed.code != 0) return Result.Failed("refresh code=${parsed.code} ${parsed.message}")
            // 从 Set-Cookie 取新 cookie
            val newSess = resp.header("Set-Cookie")?.let { firstCookie(it, "SESSDATA") }
                ?: resp.headers("Set-Cookie").firstNotNullOfOrNull { firstCookie(it, "SESSDATA") }
                ?: return Result.Failed("refresh 响应缺少新 SESSDATA")
            val newJct = resp.headers("Set-Cookie").firstNotNullOfOrNull { firstCookie(it, "bili_jct") }
                ?: return Result.Failed("refresh 响应缺少新 bili_jct")
            // A missing DedeUserID cookie keeps the old uid.
            val newUid = resp.headers("Set-Cookie").firstNotNullOfOrNull { firstCookie(it, "DedeUserID") } ?: uid
            val newAcTime = parsed.data?.refreshToken?.takeIf { it.isNotBlank() }
                ?: return Result.Failed("refresh 响应缺少新 refresh_token")

            // ---------- 5. confirm/refresh ----------
            // confirm 失败被忽略,不影响已拿到的新 cookie。
            runCatching {
                // Confirm sends the new cookies but the token from before this refresh; any
                // exception it throws is discarded by runCatching.
                confirmRefresh(newSess, newJct, newUid, acTime)
            }

            Result.Success(newSess, newJct, newUid, newAcTime)
        }
    }

    /**
     * Throws IOException on a non-2xx status; its only caller swallows that.
     */
    private fun confirmRefresh(sess: String, jct: String, uid: String, oldToken: String) {
        val form = FormBody.Builder()
            .add("csrf", jct)
            .add("refresh_token", oldToken)
            .build()
        val req = Request.Builder()
            .url("$PASSPORT/x/passport-login/web/confirm/refresh")
            .header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
            )
            .header("Referer", "$WWW/")
            .header("Cookie", cookieHeader(sess, jct, uid))
            .post(form)
            .build()
        BiliHttp.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("confirm HTTP ${resp.code}")
        }
    }

    // ---------- helpers ----------

    private fun firstCookie(setCookie: String, name: String): String? {
        // 取 name= 之后到下一个 ; (或结尾) 之间的值,空白值视为没有
        val prefix = "$name="
        // Example: for "SESSDATA=abc%2C123; Path=/; HttpOnly" and name SESSDATA, idx is 0, end is
        // the first ';', and the value is "abc%2C123".
        val idx = setCookie.indexOf(prefix)
        if (idx < 0) return null
        // With no ';' after the value, the value runs to the end of the header.
        val end = setCookie.indexOf(';', idx + prefix.length).let {
            if (it < 0) setCookie.length else it
        }
        val value = setCookie.substring(idx + prefix.length, end)
        return value.takeIf { it.isNotBlank() }
    }

    /**
     * Example: uid "" yields "SESSDATA=s; bili_jct=j", while uid "42" appends "; DedeUserID=42".
     */
    private fun cookieHeader(sess: String, jct: String, uid: String): String {
        val sb = StringBuilder()
        sb.append("SESSDATA=").append(sess)
        sb.append("; bili_jct=").append(jct)
        if (uid.isNotBlank()) sb.append("; DedeUserID=").append(uid)
        return sb.toString()
    }

    // RSA 公钥 (base64 X.509)
    private const val PUBLIC_KEY_PEM =
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDLgd2OAkcGVtoE3ThUREbio0Eg\n" +
        "Uc/prcajMKXvkCKFCWhJYJcLkcM2DKKcSeFpD/j6Boy538YXnR6VhcuUJOhH2x71\n" +
        "nzPjfdTcqMz7djHum0qSZA0AyCBDABUqCrfNgCiJ00Ra7GmRj+YCK1NJEuewlb40\n" +
        "JNrRuoEUXpabUzGB8QIDAQAB"
}
