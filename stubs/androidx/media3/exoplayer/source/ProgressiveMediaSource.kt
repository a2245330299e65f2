/*
 * Stand-in for Media3's ProgressiveMediaSource (media3-exoplayer): opens the item's URI through the
 * data source factory, reads the first chunk and closes it. The duration is read from a WAV header
 * (with the data length) or an MP4 movie header when the chunk holds one.
 */
package androidx.media3.exoplayer.source

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ProgressiveMediaSource private constructor(
    private val mediaItem: MediaItem,
    private val dataSourceFactory: DataSource.Factory,
) : MediaSource {

    override fun load(): Long {
        val uri = mediaItem.localConfiguration?.uri ?: throw IOException("no URI for '${mediaItem.mediaId}'")
        val source = dataSourceFactory.createDataSource()
        try {
            val length = source.open(DataSpec(uri))
            val head = ByteArray(64 * 1024)
            var n = 0
            while (n < head.size) {
                val r = source.read(head, n, head.size - n)
                if (r == C.RESULT_END_OF_INPUT) break
                n += r
            }
            return probeDurationMs(head, n, if (length >= 0) length else if (n < head.size) n.toLong() else -1)
        } finally {
            source.close()
        }
    }

    /**
     * Only a WAV header or an mvhd box in the first 64 KiB gives a duration; Media3's extractors
     * cover many formats.
     */
    private fun probeDurationMs(b: ByteArray, n: Int, length: Long): Long {
        val text = String(b, 0, n, Charsets.ISO_8859_1)
        val buf = ByteBuffer.wrap(b, 0, n)
        if (text.startsWith("RIFF") && text.startsWith("WAVE", 8) && n >= 44 && length > 44) {
            val byteRate = buf.order(ByteOrder.LITTLE_ENDIAN).getInt(28)
            if (byteRate > 0) return (length - 44) * 1000 / byteRate
        }
        val i = text.indexOf("mvhd")
        if (i >= 0 && i + 36 <= n) {
            val v1 = b[i + 4].toInt() == 1
            val scale = buf.order(ByteOrder.BIG_ENDIAN).getInt(i + if (v1) 24 else 16).toLong()
            val d = if (v1) buf.getLong(i + 28) else buf.getInt(i + 20).toLong() and 0xffffffffL
            if (scale > 0 && d > 0 && d != 0xffffffffL) return d * 1000 / scale
        }
        return C.TIME_UNSET
    }

    /**
     * Unlike Media3's ProgressiveMediaSource.Factory, this one implements no MediaSource.Factory
     * and has no DRM or load-error setters.
     */
    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(mediaItem: MediaItem) = ProgressiveMediaSource(mediaItem, dataSourceFactory)
    }
}
