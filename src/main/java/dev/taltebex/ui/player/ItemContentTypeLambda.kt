/*
 * Returns null for every index, so all lyric rows share one content type.
 */
package dev.taltebex.ui.player

import dev.taltebex.data.lyric.LyricLine

/** itemsIndexed 的 contentType 适配：不区分类型，恒返回 null */
class ItemContentTypeLambda(
    private val items: List<LyricLine>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an index outside items, the same as the key adapter.
        items[index]
        return null
    }
}
