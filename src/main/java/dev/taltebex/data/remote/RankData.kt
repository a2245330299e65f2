/*
 * One page of the music ranking; a missing list decodes as empty.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RankData(val list: List<RankItem> = emptyList())
