/*
 * Serializable track record: a bvid and title plus optional artist, cover, duration and aid.
 */
package dev.taltebex.data

import kotlinx.serialization.Serializable

@Serializable
data class LocalTrack(
    val bvid: String,
    val title: String,
    val artist: String = "",
    val coverUrl: String? = null,
    val durationSec: Long = 0,
    val aid: Long = 0,
)
