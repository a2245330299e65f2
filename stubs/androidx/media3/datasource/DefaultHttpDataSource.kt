/*
 * Stand-in for Media3's DefaultHttpDataSource (media3-datasource): reads a URL over HTTP with OkHttp,
 * sending the factory's User-Agent and request headers.
 */
package androidx.media3.datasource

import androidx.media3.common.C
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class DefaultHttpDataSource private constructor(
    private val client: OkHttpClient,
    private val headers: Map<String, String>,
) : DataSource {
    private var response: Response? = null

    override fun open(dataSpec: DataSpec): Long {
        val request = Request.Builder().url(dataSpec.uri.toString())
            .apply { headers.forEach { (k, v) -> header(k, v) } }.build()
        val r = client.newCall(request).execute()
        response = r
        if (!r.isSuccessful) throw IOException("HTTP ${r.code} for ${dataSpec.uri}")
        return r.body!!.contentLength().takeIf { it >= 0 } ?: C.LENGTH_UNSET.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        response!!.body!!.byteStream().read(buffer, offset, length).let { if (it < 0) C.RESULT_END_OF_INPUT else it }

    override fun close() {
        response?.close()
        response = null
    }

    class Factory : DataSource.Factory {
        private val headers = LinkedHashMap<String, String>()
        private var crossProtocolRedirects = false
        private var connectTimeoutMs = 8_000
        private var readTimeoutMs = 8_000
        /**
         * Built on the first createDataSource and then kept, so timeout and redirect settings made
         * afterwards are ignored; Media3's factory applies its current settings to each new
         * source.
         */
        private val client by lazy {
            OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .followSslRedirects(crossProtocolRedirects)
                .build()
        }

        fun setUserAgent(userAgent: String?) = apply { userAgent?.let { headers["User-Agent"] = it } }
        /**
         * Adds to the properties set before, where Media3 replaces the whole set.
         */
        fun setDefaultRequestProperties(defaultRequestProperties: Map<String, String>) =
            apply { headers.putAll(defaultRequestProperties) }
        fun setAllowCrossProtocolRedirects(allowCrossProtocolRedirects: Boolean) =
            apply { crossProtocolRedirects = allowCrossProtocolRedirects }
        fun setConnectTimeoutMs(connectTimeoutMs: Int) = apply { this.connectTimeoutMs = connectTimeoutMs }
        fun setReadTimeoutMs(readTimeoutMs: Int) = apply { this.readTimeoutMs = readTimeoutMs }

        override fun createDataSource(): DataSource = DefaultHttpDataSource(client, headers.toMap())
    }
}
