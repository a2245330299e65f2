/*
 * Builds the HTTP data source factory used under the bili resolver. Every request carries a
 * desktop browser User-Agent and fixed Referer and Origin headers, and redirects that switch
 * between http and https are followed.
 */
package dev.taltebex.player

import androidx.media3.datasource.DefaultHttpDataSource

/**
 * 为 B 站媒体流构建 HTTP DataSource。
 *
 * 带上 Referer/Origin 请求头，并显式开启跨协议重定向。
 */
object BiliHttpDataSourceFactory {

    private const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    private const val REFERER = "https://www.bilibili.com"

    fun create(): DefaultHttpDataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setUserAgent(USER_AGENT)
            .setDefaultRequestProperties(
                mapOf(
                    "Referer" to REFERER,
                    "Origin" to REFERER,
                )
            )
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
}
