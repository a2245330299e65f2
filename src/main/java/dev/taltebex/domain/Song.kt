/*
 * Describes one playable track keyed by its bvid, with an optional resolved audio URL and a resume
 * position for playback.
 */
package dev.taltebex.domain

data class Song(
    val bvid: String,
    val cid: Long? = null,
    val aid: Long = 0L,
    val title: String,
    val artist: String,
    val coverUrl: String?,
    val durationSec: Long = 0,
    val audioUrl: String? = null,
    /** 播放恢复位置（ms），默认 0 = 从头播。 */
    val resumePositionMs: Long = 0L,
    /** 播放恢复提示文案。 */
    val progressHint: String? = null,
) {
    /**
     * The media id is the bvid alone and ignores cid.
     */
    val mediaId: String get() = bvid

    /** Resolved audio URL, or a bili:// URI for the bvid when not yet resolved. */
    fun playUri(): String = audioUrl ?: "bili://$bvid"
}
