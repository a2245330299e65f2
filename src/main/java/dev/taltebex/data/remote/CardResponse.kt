/*
 * Serializable card reply; missing code decodes as 0, missing data as null.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable data class CardResponse(val code: Int = 0, val data: CardData? = null)
