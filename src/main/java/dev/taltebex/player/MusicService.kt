/*
 * Supplies the MediaSource.Factory that plays bili items. Every source loads progressively through
 * the resolving data source from BiliDataSources, and a bili-mv item becomes one audio source and
 * one video source for the same id, merged into a single source.
 */
package dev.taltebex.player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * 构建 bili:// / bili-mv:// 的 MediaSource.Factory。
 * bili-mv:// 时把同一首歌拆成音频（bili://）与视频（bili-mv://）两个 MediaSource，用 MergingMediaSource 合并。
 * DRM 与加载错误策略的设置被忽略。
 */
internal fun biliMediaSourceFactory(context: Context): MediaSource.Factory {
    val resolving = BiliDataSources.create(context)
    val progressive = ProgressiveMediaSource.Factory(resolving)

    return object : MediaSource.Factory {
        // Both setters return this without keeping the argument, so any provider or policy the
        // player passes in has no effect.
        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider): MediaSource.Factory = this
        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy): MediaSource.Factory = this
        override fun getSupportedTypes(): IntArray = intArrayOf(C.CONTENT_TYPE_OTHER)

        override fun createMediaSource(mediaItem: MediaItem): MediaSource {
            val uri = mediaItem.localConfiguration?.uri ?: return progressive.createMediaSource(mediaItem)
            val mediaId = uri.host ?: mediaItem.mediaId
            val scheme = uri.scheme.orEmpty()
            if (BiliDataSources.MV_SCHEME.equals(scheme, ignoreCase = true)) {
                val audioItem = mediaItem.buildUpon().setUri("${BiliDataSources.SCHEME}://$mediaId").build()
                val videoItem = mediaItem.buildUpon().setUri("${BiliDataSources.MV_SCHEME}://$mediaId").build()
                return MergingMediaSource(
                    progressive.createMediaSource(audioItem),
                    progressive.createMediaSource(videoItem),
                )
            }
            return progressive.createMediaSource(mediaItem)
        }
    }
}
