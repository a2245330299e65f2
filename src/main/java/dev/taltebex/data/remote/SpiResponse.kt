/*
 * Decodes the finger/spi reply; data.b_3 and data.b_4 are the buvid3 and buvid4 values.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SpiResponse(val code: Int = 0, val data: SpiData? = null)

@Serializable
data class SpiData(
    @SerialName("b_3") val b3: String = "",
    @SerialName("b_4") val b4: String = "",
)
