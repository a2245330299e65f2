/*
 * Decodes the QR-code poll reply; the login status code sits in data.code, and refresh_token maps
 * to refreshToken.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QrPollResponse(
    val code: Int = 0,
    val data: QrPollData? = null,
)

@Serializable
data class QrPollData(
    val code: Int = 0,
    val message: String = "",
    @SerialName("refresh_token") val refreshToken: String = "",
)
