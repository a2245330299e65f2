/*
 * Parses raw LRC text into time-sorted lyric lines and attaches translation text to main lines by
 * time; mergeTranslation walks both lists once, so both must already be sorted by timeMs, as
 * parseLrc returns them.
 */
package dev.taltebex.data.lyric

internal fun mergeTranslation(main: List<LyricLine>, trans: List<LyricLine>): List<LyricLine> {
    if (trans.isEmpty()) return main
    val bestForMainIdx = arrayOfNulls<String>(main.size)
    var cursor = 0
    for (t in trans) {
        // The cursor only moves forward; a main line qualifies if it starts no later than 1.5 s
        // after the translation, e.g. main at 0 and 2000 with a translation at 1000 attaches it to
        // 2000.
        while (cursor < main.size && main[cursor].timeMs <= t.timeMs + 1500) cursor++
        val idx = cursor - 1
        // idx is -1 when no main line qualifies, and the first translation to reach a line wins.
        if (idx in main.indices && bestForMainIdx[idx] == null) {
            bestForMainIdx[idx] = t.text
        }
    }
    return main.mapIndexed { i, line -> line.copy(translation = bestForMainIdx[i]) }
}

internal fun parseLrc(raw: String): List<LyricLine> {
    val tag = Regex("""\[(\d{1,2}):(\d{2})(?:[.:](\d{1,3}))?]""")
    val metaLine = Regex("""^\[(ar|ti|by|al|au|offset|length):.*]$""", RegexOption.IGNORE_CASE)
    val map = LinkedHashMap<Long, String>()
    raw.lineSequence().forEach { line ->
        val l = line.trim()
        if (l.isEmpty() || metaLine.matches(l)) return@forEach
        val matches = tag.findAll(l).toList()
        if (matches.isEmpty()) return@forEach
        val text = l.substring(matches.last().range.last + 1).trim()
        if (text.isEmpty()) return@forEach
        matches.forEach { m ->
            val min = m.groupValues[1].toLong()
            val sec = m.groupValues[2].toLong()
            val frac = m.groupValues[3]
            // Fractions scale to milliseconds, so .5, .50 and .500 all give 500.
            val ms = when (frac.length) {
                0 -> 0L
                1 -> frac.toLong() * 100
                2 -> frac.toLong() * 10
                else -> frac.take(3).toLong()
            }
            val timeMs = min * 60_000 + sec * 1_000 + ms
            map.putIfAbsent(timeMs, text)
        }
    }
    return map.entries.sortedBy { it.key }.map { LyricLine(it.key, it.value) }
}
