/*
 * Holds the one OkHttpClient that the API code shares, and the login cookie, VIP flag and buvid
 * values that the repositories set and read. Every request through the client carries a Cookie
 * header made of the buvid pair and the login cookie, unless the caller set its own Cookie.
 */
package dev.taltebex.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object BiliHttp {
    /** 登录 Cookie 头（SESSDATA 等），未登录为 null；TalteBexApp 随 AuthStore 更新。 */
    @Volatile var authCookie: String? = null
    /** 当前账号是否大会员。 */
    @Volatile var vipAccount: Boolean = false
    /** finger/spi 取得的设备标识，由 BiliSongRepository.ensureBuvid 填入。 */
    @Volatile var buvid3: String? = null
    @Volatile var buvid4: String? = null

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request()
            val cookie = listOfNotNull(buvid3?.let { "buvid3=$it" }, buvid4?.let { "buvid4=$it" }, authCookie)
            if (req.header("Cookie") != null || cookie.isEmpty()) chain.proceed(req)
            else chain.proceed(req.newBuilder().header("Cookie", cookie.joinToString("; ")).build())
        }
        .apiOverride()
        .build()
}

/**
 * 设置了系统属性 taltebex.api 或环境变量 TALTEBEX_API（如 http://127.0.0.1:8790）时，每个请求都改发到
 * 该地址，原主机名留在 Host 头里；未设置时请求不变。
 */
internal fun OkHttpClient.Builder.apiOverride(): OkHttpClient.Builder = addInterceptor { chain ->
    val req = chain.request()
    val target = (System.getProperty("taltebex.api") ?: System.getenv("TALTEBEX_API"))?.toHttpUrlOrNull()
    if (target == null) chain.proceed(req)
    else chain.proceed(
        req.newBuilder()
            .url(req.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build())
            .header("Host", req.url.host)
            .build()
    )
}
