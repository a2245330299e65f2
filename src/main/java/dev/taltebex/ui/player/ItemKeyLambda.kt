/*
 * Adapts a two-argument key function over index and line into the index-only form a lazy list
 * expects.
 */
package dev.taltebex.ui.player

import dev.taltebex.data.lyric.LyricLine

/** itemsIndexed 的 key 适配：按下标取项后调用 key(index, item) */
class ItemKeyLambda(
    private val key: (Int, LyricLine) -> Any,
    private val items: List<LyricLine>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
