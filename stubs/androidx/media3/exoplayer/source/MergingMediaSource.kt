/*
 * Stand-in for Media3's MergingMediaSource (media3-exoplayer): loads every child. Merging more than
 * one source (audio plus video) is taken to give a video track.
 */
package androidx.media3.exoplayer.source

class MergingMediaSource(private vararg val mediaSources: MediaSource) : MediaSource {
    override fun load() = mediaSources.maxOf { it.load() }
    override val hasVideo get() = mediaSources.size > 1
}
