/*
 * Builds one Netease candidate for a search hit. It returns null when the lyric fetch fails or the
 * lyrics parse to no lines.
 */
package dev.taltebex.data.lyric

internal suspend fun LyricRepository.neteaseCandidate(
    song: LyricRepository.NeteaseSong,
    durationSec: Long,
    keyword: String,
): LyricCandidate? {
    val (lrc, trans) = neteaseLyric(song.id) ?: return null
    val lines = parseLrc(lrc)
    if (lines.isEmpty()) return null
    // The label falls back to the keyword when name and artists are blank. The offset in seconds
    // for 215000 against 200 is 15.
    return LyricCandidate(
        "网易云",
        song.id.toString(),
        listOfNotNull(song.name, song.artists?.joinToString(",") { it.name })
            .filter { it.isNotBlank() }
            .joinToString(" / ")
            .ifBlank { keyword },
        if (trans != null) mergeTranslation(lines, parseLrc(trans)) else lines,
        song.duration / 1000 - durationSec,
    )
}
