/*
 * Stand-in for the video site's sign-in service (passport. host): QR generate and poll, cookie
 * info (renewal due by the session's age), refresh and confirm. The QR URL points at this server;
 * opening it is the scan, and the next poll signs the catalogue's account in with a new session.
 */
package webapi

/** 会话签发超过这么久，cookie/info 就答 refresh: true，如站点按 Cookie 的年龄决定续期。 */
internal const val SESSION_REFRESH_AGE_MS = 3L * 24 * 3600 * 1000

internal fun WebApi.passport(c: Call): Res? {
    fun signedIn(data: Map<String, Any?>): Res {
        val s = WebApi.Session(hex(), hex(), hex()).also { sessions[it.sess] = it }
        // Set-Cookie 不带 Domain：请求已改发到本服务，客户端按本服务的地址收下。
        val cookies = listOf("SESSDATA=${s.sess}; Path=/; HttpOnly", "bili_jct=${s.jct}; Path=/", "DedeUserID=${cat.account.mid}; Path=/")
        return ok(data + ("refresh_token" to s.refresh), cookies.map { "Set-Cookie" to it })
    }
    fun poll(code: Int, message: String) = ok(mapOf("url" to "", "refresh_token" to "", "timestamp" to System.currentTimeMillis(), "code" to code, "message" to message))
    val me = session(c)
    return when (c.path.removePrefix("/x/passport-login/web/")) {
        "qrcode/generate" -> hex().let { qr[it] = false; ok(mapOf("url" to "$baseUrl/qr/scan?qrcode_key=$it", "qrcode_key" to it)) }
        "qrcode/poll" -> when (qr[c.p["qrcode_key"]]) {
            null -> poll(86038, "二维码已失效")
            false -> poll(86101, "未扫码")
            true -> { qr.remove(c.p["qrcode_key"]); signedIn(mapOf("url" to "", "timestamp" to System.currentTimeMillis(), "code" to 0, "message" to "")) }
        }
        "cookie/info" -> if (me == null) notLoggedIn else System.currentTimeMillis().let { ok(mapOf("refresh" to (it - me.issuedAt > SESSION_REFRESH_AGE_MS), "timestamp" to it)) }
        "cookie/refresh" -> when {
            me == null -> notLoggedIn
            c.p["refresh_token"] != me.refresh -> err(86095, "refresh_token 错误")
            else -> signedIn(mapOf("status" to 0, "message" to ""))
        }
        // 确认后旧会话作废。
        "confirm/refresh" -> if (me == null) notLoggedIn else { sessions.values.removeAll { it.refresh == c.p["refresh_token"] }; ok(null) }
        else -> null
    }
}
