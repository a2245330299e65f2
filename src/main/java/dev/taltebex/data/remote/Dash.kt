/*
 * Serializable streams: missing audio becomes an empty list; flac, dolby, video become null.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Dash(
    val audio: List<AudioStream> = emptyList(),
    val flac: Flac? = null,
    val dolby: Dolby? = null,
    val video: List<VideoStream>? = null
)
