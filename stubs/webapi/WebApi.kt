/*
 * Stand-in for the video site's web API (api./s.search./www. hosts, b23.tv), its sign-in service
 * (passport.) and the lyric hosts music.163.com and lrclib.net: one local HTTP server that routes on
 * the Host header the app's taltebex.api setting keeps, and on the path. It also serves what its
 * answers point at (media, covers, subtitles, the QR scan page) at its own address.
 */
package webapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import javax.imageio.ImageIO

class WebApi private constructor(port: Int) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl = "http://" + InetAddress.getLoopbackAddress().hostAddress.let { if (':' in it) "[$it]" else it } + ":" + server.address.port

    internal lateinit var cat: Catalogue
    /** issuedAt：签发时刻（毫秒），cookie/info 据此判断是否该续期。 */
    internal class Session(val sess: String, val jct: String, val refresh: String, val issuedAt: Long = System.currentTimeMillis())
    internal val sessions = HashMap<String, Session>()
    /** 二维码 key → 是否已扫。 */
    internal val qr = HashMap<String, Boolean>()
    internal var rcmdShift = 0

    /** 回到目录文件的状态：收藏夹、点赞、追的合集、会话都重来。 */
    @Synchronized fun reset() {
        cat = Catalogue.load()
        sessions.clear(); qr.clear(); rcmdShift = 0
        cat.account.let { sessions[it.sessdata] = Session(it.sessdata, it.biliJct, it.refreshToken, it.sessionIssuedAt) }
    }

    fun stop() = server.stop(0)

    init {
        reset()
        server.createContext("/") { ex ->
            val res = synchronized(this) { runCatching { route(Call(ex)) ?: text(404, "not found") }.getOrElse { text(500, it.toString()) } }
            res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders["Content-Type"] = res.type
            ex.sendResponseHeaders(res.status, if (res.body.isEmpty()) -1 else res.body.size.toLong())
            ex.responseBody.use { if (ex.requestMethod != "HEAD") it.write(res.body) }
        }
        server.start()
    }

    private fun route(c: Call): Res? = when {
        c.path.startsWith("/media/") -> media(c)
        // Each cover is a plain 64x64 PNG filled with the one RGB colour that the hex path names,
        // unlike the real site's cover pictures.
        c.path.startsWith("/cover/") -> c.path.removePrefix("/cover/").removeSuffix(".png").toIntOrNull(16)
            ?.let { Res(200, png(it), "image/png") }
        c.path.startsWith("/subtitle/") -> cat.video(c.path.removePrefix("/subtitle/").removeSuffix(".json"))?.let { v ->
            json(mapOf("body" to v.subtitle.map { mapOf("from" to it.from, "to" to it.to, "location" to 2, "content" to it.content) }))
        }
        // Simply opening this page with a live key marks the code as scanned and signs in the
        // catalogue account. The real sign-in service instead waits for the code to be scanned and
        // confirmed in its phone app.
        c.path == "/qr/scan" -> c.p["qrcode_key"]?.takeIf { it in qr }
            ?.let { qr[it] = true; text(200, "已扫码，${cat.account.uname} 登录成功") } ?: text(404, "二维码已失效")
        c.path.startsWith("/video/") -> cat.video(c.path.removePrefix("/video/").trimEnd('/'))
            ?.let { text(200, "<html><head><title>${it.title}</title></head><body>${it.title}</body></html>", "text/html") }
        c.host == "b23.tv" -> cat.videos.firstOrNull { it.short == c.path.drop(1) }
            ?.let { Res(302, ByteArray(0), "text/html", listOf("Location" to "/video/${it.bvid}")) }
        c.host == "music.163.com" || c.host == "lrclib.net" -> lyrics(c)
        c.host == "passport.bilibili.com" -> passport(c)
        else -> site(c) // api.、s.search.、www. 以及直接发到本服务的请求
    }

    internal fun cover(hex: String) = "$baseUrl/cover/$hex.png"

    /** 音频、视频流：声明该分 P 时长的 WAV（每秒 16 字节），支持 Range。 */
    private fun media(c: Call): Res? {
        val cid = c.path.split('/').getOrNull(2)?.toLongOrNull()
        val secs = cat.videos.flatMap { it.parts }.firstOrNull { it.cid == cid }?.duration ?: return null
        // The stream is a silent 8-bit mono WAV at 16 samples a second, so a 10-second part gives
        // 44 header bytes plus 160 bytes of 0x80. The real site serves encoded audio and video
        // instead.
        val n = (secs * 16).toInt()
        val wav = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + n); put("WAVEfmt ".toByteArray()); putInt(16)
            putShort(1); putShort(1); putInt(16); putInt(16); putShort(1); putShort(8)
            put("data".toByteArray()); putInt(n); repeat(n) { put(0x80.toByte()) }
        }.array()
        val m = Regex("bytes=(\\d+)-(\\d*)").find(c.header("Range").orEmpty())
            ?: return Res(200, wav, "audio/wav", listOf("Accept-Ranges" to "bytes"))
        val from = m.groupValues[1].toInt()
        if (from >= wav.size) return Res(416, ByteArray(0), "audio/wav", listOf("Content-Range" to "bytes */${wav.size}"))
        val to = (m.groupValues[2].toIntOrNull() ?: wav.size).coerceAtMost(wav.size - 1)
        return Res(206, wav.copyOfRange(from, to + 1), "audio/wav", listOf("Content-Range" to "bytes $from-$to/${wav.size}"))
    }

    private fun png(rgb: Int): ByteArray {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    companion object {
        /** 在给定端口（0 为任一空闲端口）上启动。 */
        fun start(port: Int = 0) = WebApi(port)
    }
}

/** 单独启动：参数为端口，缺省 8790。 */
fun main(args: Array<String>) {
    val api = WebApi.start(args.firstOrNull()?.toInt() ?: 8790)
    println("web API stand-in at ${api.baseUrl} — run the app with -Dtaltebex.api=${api.baseUrl} (or TALTEBEX_API)")
}

internal class Call(ex: HttpExchange) {
    private val headers = ex.requestHeaders
    val host = headers.getFirst("Host").orEmpty().substringBefore(':')
    val path: String = ex.requestURI.path
    val p = form(ex.requestURI.rawQuery) + form(ex.requestBody.readBytes().decodeToString())
    fun int(k: String, d: Int) = p[k]?.toIntOrNull() ?: d
    fun header(k: String): String? = headers[k]?.joinToString("; ")
    fun cookie(name: String) = Regex("(?:^|;\\s*)$name=([^;]*)").find(header("Cookie").orEmpty())?.groupValues?.get(1)

    private fun form(s: String?) = s.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
}

internal class Res(val status: Int, val body: ByteArray, val type: String, val headers: List<Pair<String, String>> = emptyList())

internal fun text(status: Int, s: String, type: String = "text/plain") = Res(status, s.toByteArray(), "$type; charset=utf-8")
internal fun json(v: Any?, headers: List<Pair<String, String>> = emptyList()) =
    Res(200, js(v).toString().toByteArray(), "application/json; charset=utf-8", headers)
internal fun ok(data: Any?, headers: List<Pair<String, String>> = emptyList()) =
    json(mapOf("code" to 0, "message" to "0", "ttl" to 1, "data" to data), headers)
internal fun err(code: Int, message: String) = json(mapOf("code" to code, "message" to message, "ttl" to 1, "data" to null))
internal fun hex() = UUID.randomUUID().toString().replace("-", "")

internal fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to js(x) })
    is Iterable<*> -> JsonArray(v.map(::js))
    else -> error("not JSON: $v")
}

internal fun <T> List<T>.page(pn: Int, ps: Int) = drop((pn - 1).coerceAtLeast(0) * ps).take(ps)
