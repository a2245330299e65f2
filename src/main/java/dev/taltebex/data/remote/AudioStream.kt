/*
 * One DASH stream: quality id, primary and backup URLs, bandwidth and codecs; absent keys decode
 * to zero or empty.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AudioStream(
    val id: Int = 0,
    val baseUrl: String = "",
    val backupUrl: List<String> = emptyList(),
    val bandwidth: Long = 0,
    val codecs: String = "",
)
