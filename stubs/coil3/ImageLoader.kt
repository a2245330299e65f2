/*
 * Stand-in for Coil 3's ImageLoader and SingletonImageLoader: the JVM Coil wants a PlatformContext,
 * not an Android Context. The loader fetches http(s) images with OkHttp (other models are read as
 * files), keeps the fetched bytes in its DiskCache and decodes them with Skia. Its client follows
 * the app's taltebex.api setting like the app's own clients.
 */
package coil3

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import coil3.disk.DiskCache
import dev.taltebex.data.apiOverride
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.ByteString.Companion.encodeUtf8
import org.jetbrains.skia.Image
import java.io.File

class ImageLoader private constructor(diskCache: () -> DiskCache?) {
    private val diskCache by lazy(diskCache)
    private val client = OkHttpClient.Builder().apiOverride().build()

    /** Loads and decodes [model] off the main thread; null when it cannot be had. */
    suspend fun load(model: Any?): ImageBitmap? = withContext(Dispatchers.IO) {
        runCatching { Image.makeFromEncoded(bytes(model.toString())).toComposeImageBitmap() }.getOrNull()
    }

    private fun bytes(url: String): ByteArray {
        if (!url.startsWith("http")) return File(url.removePrefix("file://")).readBytes()
        val cache = diskCache ?: return fetch(url)
        val file = File(cache.directory.toFile(), url.encodeUtf8().sha256().hex())
        if (file.exists()) return file.readBytes().also { file.setLastModified(System.currentTimeMillis()) }
        return fetch(url).also { file.parentFile.mkdirs(); file.writeBytes(it); cache.trim() }
    }

    private fun fetch(url: String) = client.newCall(Request.Builder().url(url).build()).execute().use {
        check(it.isSuccessful) { "HTTP ${it.code} for $url" }
        it.body!!.bytes()
    }

    class Builder(context: Context) {
        private var diskCache: () -> DiskCache? = { null }

        fun diskCache(factory: () -> DiskCache?) = apply { diskCache = factory }

        fun build() = ImageLoader(diskCache)
    }
}

object SingletonImageLoader {
    fun interface Factory {
        fun newImageLoader(context: Context): ImageLoader
    }

    private var current: Pair<Context, ImageLoader>? = null

    /** The application's loader (built once per application through its Factory). */
    @Synchronized
    fun get(context: Context): ImageLoader {
        val app = context.applicationContext
        current?.let { if (it.first === app) return it.second }
        val loader = (app as? Factory)?.newImageLoader(app) ?: ImageLoader.Builder(app).build()
        current = app to loader
        return loader
    }
}
