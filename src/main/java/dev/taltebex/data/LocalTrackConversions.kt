/*
 * Converts between Song and the stored LocalTrack.
 */
package dev.taltebex.data

import dev.taltebex.domain.Song

/**
 * The second Song argument is passed as null, because toLocalTrack stores no value for it.
 */
fun LocalTrack.toSong(): Song = Song(
  bvid, null, aid, title, artist, coverUrl,
  durationSec,
)

fun Song.toLocalTrack(): LocalTrack = LocalTrack(bvid, title, artist, coverUrl, durationSec, aid)
