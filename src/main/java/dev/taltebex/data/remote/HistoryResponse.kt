/*
 * Wraps a status code and message around optional history data.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HistoryResponse(
    val code: Int = 0,
    val message: String = "",
    val data: HistoryData? = null,
)
