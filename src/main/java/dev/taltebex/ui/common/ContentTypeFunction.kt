/*
 * Returns null as the content type for every index, after reading that index's song.
 */
package dev.taltebex.ui.common

import dev.taltebex.domain.Song

internal class ContentTypeFunction(
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val item = items[index]
        return null
    }
}
