/*
 * Carries a url and its key, the key read from the JSON field qrcode_key; either field decodes as
 * an empty string when absent.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QrGenerateData(
    val url: String = "",
    @SerialName("qrcode_key") val qrcodeKey: String = "",
)
