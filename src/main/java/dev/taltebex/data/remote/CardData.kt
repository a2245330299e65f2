/*
 * The user card's data; a missing name decodes as empty.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CardData(val name: String = "")
