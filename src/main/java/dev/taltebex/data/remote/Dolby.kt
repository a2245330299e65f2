/*
 * Serializable holder whose missing keys decode as type 0 and null audio.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Dolby(
    val type: Int = 0,
    val audio: List<AudioStream>? = null
)
