/*
 * Decodes the search-suggest reply: result.tag holds the suggested terms in value.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SearchSuggestResponse(val result: SuggestResult? = null)

@Serializable
data class SuggestResult(val tag: List<SuggestTag>? = null)

@Serializable
data class SuggestTag(val value: String = "")
