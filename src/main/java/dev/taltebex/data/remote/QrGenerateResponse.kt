/*
 * Decodes the QR-code generate reply; missing data stays null.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class QrGenerateResponse(
    val code: Int = 0,
    val data: QrGenerateData? = null,
)
