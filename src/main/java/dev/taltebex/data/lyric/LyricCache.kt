/*
 * Keeps entries in access order, so reading an entry also makes it the most recently used.
 */
package dev.taltebex.data.lyric

import java.util.LinkedHashMap

/** 进程内 LRU，超过 60 条时淘汰最久未访问的条目。 */
internal class LyricCache : LinkedHashMap<String, List<LyricLine>>(16, 0.75f, true) {
    /**
     * Checked after each insert, so adding a 61st entry evicts the least recently accessed one.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<LyricLine>>): Boolean = size > 60
}
