/*
 * Holds the text of NavVip's label; a missing key decodes to the empty default.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NavVipLabel(
    val text: String = "",
)
