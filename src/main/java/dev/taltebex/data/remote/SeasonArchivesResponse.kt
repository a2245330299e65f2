/*
 * Decodes one page of a season's archives with its meta and paging counts; absent keys take
 * defaults.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SeasonArchivesResponse(
    val code: Int = 0,
    val message: String = "",
    val data: SeasonArchivesData? = null,
)

@Serializable
data class SeasonArchivesData(
    val meta: SeasonMeta? = null,
    val archives: List<SeasonArchive> = emptyList(),
    val page: SeasonPage? = null,
)

@Serializable
data class SeasonArchive(
    val bvid: String = "",
    val aid: Long = 0,
    val title: String = "",
    val pic: String = "",
    val duration: Long = 0,
)
