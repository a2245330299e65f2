/*
 * Serializable VIP record whose fields all have defaults, so absent JSON keys decode to zero or
 * null.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NavVip(
    val status: Int = 0,
    val type: Int = 0,
    @SerialName("vipStatus") val vipStatus: Int = 0,
    val label: NavVipLabel? = null,
)
