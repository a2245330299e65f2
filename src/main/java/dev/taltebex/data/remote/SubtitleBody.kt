/*
 * A subtitle file: timed lines with start and end in seconds.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SubtitleBody(val body: List<SubtitleLine> = emptyList())

@Serializable
data class SubtitleLine(
    val from: Double = 0.0,
    val to: Double = 0.0,
    val content: String = "",
)
