/*
 * Holds season paging counts decoded from JSON; page_size maps to pageSize, and absent keys decode
 * as zero.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeasonPage(
    @SerialName("page_size") val pageSize: Int = 0,
    val total: Int = 0,
)
