/*
 * Drives a QR-code login against the passport service and reads back the logged-in account's
 * profile. The caller first calls generate to get a URL to render as a QR code and a key. It then
 * calls poll with that key repeatedly until the result is Success or Expired. Success carries the
 * session cookies taken from the response headers, plus an optional refresh token from the body.
 * fetchProfileResult reads the nav endpoint through the shared get helper and sorts the reply into
 * Ok, Invalid or Error, and fetchProfile reduces that to a nullable profile. All network calls run
 * on the IO dispatcher with the shared BiliHttp client.
 */
package dev.taltebex.data.auth

import dev.taltebex.data.BiliHttp
import dev.taltebex.data.remote.NavResponse
import dev.taltebex.data.remote.QrGenerateResponse
import dev.taltebex.data.remote.QrPollResponse
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Cookie
import okhttp3.Request

object QrLogin {

    /**
     * ignoreUnknownKeys lets the response classes declare only the fields they read, so extra
     * fields in a reply don't fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private const val api = "https://passport.bilibili.com"

    data class Qr(val url: String, val key: String)

    sealed interface PollResult {
        data object Waiting : PollResult
        data object Scanned : PollResult
        data object Expired : PollResult
        data class Success(
            val sessData: String,
            val biliJct: String,
            val dedeUserId: String,
            val acTimeValue: String?,
        ) : PollResult
    }

    data class Profile(
        val uname: String?,
        val face: String?,
        val vipLabel: String?,
        val level: Int = 0,
        val coin: Double = 0.0,
    )

    sealed interface ProfileResult {
        data class Ok(val profile: Profile) : ProfileResult
        data object Invalid : ProfileResult
        data object Error : ProfileResult
    }

    /** Requests a login QR code: the URL to encode and the key to poll with. */
    suspend fun generate(): Qr = withContext(Dispatchers.IO) {
        val txt = get("$api/x/passport-login/web/qrcode/generate")
        val r = json.decodeFromString<QrGenerateResponse>(txt)
        // A reply without data counts as a failure, and the server's top-level code goes into the
        // exception message.
        val data = r.data ?: throw IOException("二维码生成失败 code=${r.code}")
        Qr(data.url, data.qrcodeKey)
    }

    /** Polls the login status of a QR key. */
    suspend fun poll(key: String): PollResult = withContext(Dispatchers.IO) {
        // Login cookies are read from the Set-Cookie headers; the refresh token
        // (acTimeValue) comes from the JSON body.
        val req = Request.Builder()
            .url("$api/x/passport-login/web/qrcode/poll?qrcode_key=$key&source=main-fe-header")
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
            .header("Referer", "https://www.bilibili.com/")
            .get().build()
        BiliHttp.client.newCall(req).execute().use { resp ->
            val txt = resp.body?.string() ?: throw IOException("空响应")
            val r = json.decodeFromString<QrPollResponse>(txt)
            // The login status code sits inside data. The top-level code is used only when data is
            // absent, so a top-level error without data reads as Waiting unless it happens to
            // match one of the codes below.
            val code = r.data?.code ?: r.code
            when (code) {
                0 -> {
                    // Cookies set by the poll response
                    val cookies = Cookie.parseAll(resp.request.url, resp.headers)
                    fun pick(name: String): String? = cookies.firstOrNull { it.name == name }?.value
                    // Only SESSDATA is required here, while a missing bili_jct or DedeUserID
                    // becomes an empty string.
                    val sess = pick("SESSDATA")
                        ?: throw IOException("响应缺少 SESSDATA")
                    PollResult.Success(
                        sessData = sess,
                        biliJct = pick("bili_jct") ?: "",
                        dedeUserId = pick("DedeUserID") ?: "",
                        acTimeValue = r.data?.refreshToken?.takeIf { it.isNotBlank() },
                    )
                }
                // Any code other than 0, 86038 and 86090 maps to Waiting, which tells the caller
                // to keep polling.
                86038 -> PollResult.Expired
                86090 -> PollResult.Scanned
                else -> PollResult.Waiting
            }
        }
    }

    /** Reads the nav endpoint. Invalid when not logged in, Error on any other failure. */
    suspend fun fetchProfileResult(): ProfileResult = withContext(Dispatchers.IO) {
        try {
            val txt = get("https://api.bilibili.com/x/web-interface/nav")
            val r = json.decodeFromString<NavResponse>(txt)
            val d = r.data
            when {
                // These checks run in order. A -101 code, or success without a logged-in flag,
                // means the session is gone and is checked before the generic Error cases, so a
                // logged-out reply is never reported as a transient failure.
                r.code == -101 || (r.code == 0 && (d == null || !d.isLogin)) -> ProfileResult.Invalid
                r.code != 0 || d == null -> ProfileResult.Error
                // A logged-in reply with a blank name is still treated as Error rather than
                // producing a profile without a name.
                d.uname.isBlank() -> ProfileResult.Error
                else -> {
                    // The account counts as a member if any one of the three status fields equals
                    // 1.
                    val isMember = d.vipStatus == 1 || d.vip?.status == 1 || d.vip?.vipStatus == 1
                    ProfileResult.Ok(
                        Profile(
                            uname = d.uname,
                            face = d.face.takeIf { it.isNotBlank() }?.let(::httpsUrl),
                            vipLabel = if (isMember) {
                                // The label falls back to a fixed default when it is missing or
                                // blank.
                                d.vip?.label?.text?.takeIf { it.isNotBlank() } ?: "大会员"
                            } else {
                                null
                            },
                            level = d.levelInfo?.currentLevel ?: 0,
                            coin = d.coin,
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Network, HTTP and decoding failures all become Error, and only a parsed reply can
            // yield Invalid.
            ProfileResult.Error
        }
    }

    /** Returns the logged-in profile, or null on any failure. */
    suspend fun fetchProfile(): Profile? {
        // Both Invalid and Error map to null here.
        return (fetchProfileResult() as? ProfileResult.Ok)?.profile
    }

    private fun httpsUrl(url: String): String =
        when {
            url.startsWith("//") -> "https:$url"
            url.startsWith("http://") -> "https://" + url.removePrefix("http://")
            else -> url
        }

    // GET with browser headers; fails on a non-2xx status or a missing body.
    private fun get(url: String): String {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
            .header("Referer", "https://www.bilibili.com")
            .get().build()
        return BiliHttp.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} $url")
            resp.body?.string() ?: throw IOException("空响应体")
        }
    }
}
