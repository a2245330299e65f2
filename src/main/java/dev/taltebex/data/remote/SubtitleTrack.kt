/*
 * One subtitle track: language code (lan), language name (lan_doc) and the URL of its body.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubtitleTrack(
    @SerialName("lan") val language: String = "",
    @SerialName("lan_doc") val languageDoc: String = "",
    @SerialName("subtitle_url") val subtitleUrl: String = "",
)
