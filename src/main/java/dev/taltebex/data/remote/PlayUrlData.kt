/*
 * Holds an optional dash object, which stays null when the JSON leaves it out.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PlayUrlData(
    val dash: Dash? = null
)
