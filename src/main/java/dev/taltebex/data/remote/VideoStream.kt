/*
 * One DASH video stream: definition id, primary and backup URLs, bandwidth, codecs and frame
 * size; absent keys decode to zero or empty.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class VideoStream(
    val id: Int = 0,
    val baseUrl: String = "",
    val backupUrl: List<String> = emptyList(),
    val bandwidth: Long = 0,
    val codecs: String = "",
    val width: Int = 0,
    val height: Int = 0,
)
