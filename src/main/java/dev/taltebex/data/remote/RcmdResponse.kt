/*
 * Wraps RcmdData with a status code; a missing code decodes to 0 and missing data to null.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RcmdResponse(
    val code: Int = 0,
    val data: RcmdData? = null
)
