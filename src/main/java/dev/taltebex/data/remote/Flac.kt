/*
 * Serializable holder for an optional AudioStream, which stays null when absent from input.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Flac(
    val audio: AudioStream? = null,
)
