package dev.taltebex.data

import kotlinx.serialization.Serializable

/** 用户保存的合集，按 season_id 区分。 */
@Serializable
data class SavedCollection(
    val mid: Long,
    val seasonId: Long,
    val title: String,
    val cover: String? = null,
    val total: Int = 0
)
