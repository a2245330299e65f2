/* Stand-in for Media3's DataSource interface (media3-datasource): open, read, close. */
package androidx.media3.datasource

import java.io.IOException

interface DataSource {
    /** Returns the number of bytes that can be read, or C.LENGTH_UNSET. */
    @Throws(IOException::class)
    fun open(dataSpec: DataSpec): Long

    /** Returns the number of bytes read, or C.RESULT_END_OF_INPUT. */
    @Throws(IOException::class)
    fun read(buffer: ByteArray, offset: Int, length: Int): Int

    fun close()

    fun interface Factory {
        fun createDataSource(): DataSource
    }
}
