/*
 * Stand-in for Media3's DefaultDataSource (media3-datasource): file URIs and plain paths are read
 * from disk, every other scheme goes to the upstream (HTTP) data source.
 */
package androidx.media3.datasource

import android.content.Context
import androidx.media3.common.C
import java.io.File
import java.io.InputStream

class DefaultDataSource private constructor(private val upstream: DataSource) : DataSource {
    private var file: InputStream? = null

    override fun open(dataSpec: DataSpec): Long {
        val uri = dataSpec.uri
        if (uri.scheme != null && uri.scheme != "file") return upstream.open(dataSpec)
        val f = File(uri.path.orEmpty())
        file = f.inputStream()
        return f.length()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val input = file ?: return upstream.read(buffer, offset, length)
        return input.read(buffer, offset, length).let { if (it < 0) C.RESULT_END_OF_INPUT else it }
    }

    override fun close() {
        file?.close() ?: upstream.close()
        file = null
    }

    class Factory(context: Context, private val baseDataSourceFactory: DataSource.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource = DefaultDataSource(baseDataSourceFactory.createDataSource())
    }
}
