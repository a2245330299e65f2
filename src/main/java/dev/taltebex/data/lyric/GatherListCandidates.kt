/*
 * Gathers lyric candidates for a video from several sources in parallel. Netease results come
 * first, then lrclib results, then an optional Netease match for the video's BGM track. The
 * video's own subtitles are added last.
 */
package dev.taltebex.data.lyric

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlin.math.abs

private suspend fun CoroutineScope.gatherListCandidates(
    repository: LyricRepository,
    bvid: String,
    title: String,
    artist: String,
    durationSec: Long,
): List<LyricCandidate> {
    // All three lookups start at once in this scope. The context is awaited first because the BGM
    // and subtitle steps need it, while the other two lookups keep running.
    val ctxDeferred = async { fetchBiliContext(repository, bvid) }
    val neteaseDeferred = async { neteaseCandidates(repository, title, artist, durationSec) }
    val lrclibDeferred = async { lrclibCandidates(repository, title, artist, durationSec) }
    val context = ctxDeferred.await()
    return buildList {
        addAll(neteaseDeferred.await())
        addAll(lrclibDeferred.await())
        // Add the video's BGM track from Netease unless a matching Netease candidate is already present.
        context?.bgmTitle?.takeIf { it.isNotBlank() }?.let { bgmTitle ->
            repository.buildQueries(bgmTitle, context.bgmSinger.orEmpty(), null, null).firstOrNull()?.let { query ->
                val alreadyExact = any { it.source == "网易云" && it.displayTitle.contains(bgmTitle, ignoreCase = true) }
                // The BGM lookup is skipped once four Netease candidates exist, and it adds at
                // most one.
                if (!alreadyExact && count { it.source == "网易云" } < 4) {
                    // Takes the first hit within 15 seconds of the video, so a 200-second video
                    // accepts 185 to 215 seconds. A non-positive durationSec accepts the first
                    // hit.
                    val song = repository.neteaseSearch(query)
                        .firstOrNull { durationSec <= 0L || abs(it.duration / 1000 - durationSec) <= 15 }
                    val lyric = song?.let { repository.neteaseLyric(it.id) }
                    if (song != null && lyric != null) {
                        val lines = parseLrc(lyric.first)
                        // Lyrics that parse to no lines add nothing.
                        if (lines.isNotEmpty()) {
                            val trans = lyric.second
                            add(
                                LyricCandidate(
                                    "网易云",
                                    song.id.toString(),
                                    listOfNotNull(song.name, song.artists?.joinToString(",") { it.name })
                                        .filter { it.isNotBlank() }
                                        .joinToString(" / ")
                                        .ifBlank { query },
                                    if (trans != null) mergeTranslation(lines, parseLrc(trans)) else lines,
                                    song.duration / 1000 - durationSec,
                                )
                            )
                        }
                    }
                }
            }
        }
        // Subtitles always get offset 0.
        context?.subtitleLines?.takeIf { it.isNotEmpty() }?.let {
            add(LyricCandidate("B站字幕", "", "视频字幕(可能含口播)", it, 0L))
        }
    }
}
