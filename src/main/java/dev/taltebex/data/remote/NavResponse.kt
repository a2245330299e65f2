/*
 * Decodes a response envelope of a numeric code and optional NavData; missing fields default.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NavResponse(
    val code: Int = 0,
    val data: NavData? = null,
)
