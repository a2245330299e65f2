/*
 * The subtitle part of the player payload; a missing list decodes as empty.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PlayerSubtitle(val subtitles: List<SubtitleTrack> = emptyList())
