/*
 * Sorts subtitle tracks whose language code contains "zh" ahead of all other tracks.
 */
package dev.taltebex.data.lyric

import dev.taltebex.data.remote.SubtitleTrack

/** 语言代码含 "zh" 的字幕排在前面。 */
private class SubtitleTrackComparator() : Comparator<SubtitleTrack> {
    override fun compare(a: SubtitleTrack, b: SubtitleTrack): Int {
        val kindA = if (!a.language.contains("zh")) 1 else 0
        val kindB = if (!b.language.contains("zh")) 1 else 0
        // Two "zh" tracks compare equal, so the sort decides their order within each group.
        return compareValues(kindA, kindB)
    }
}
