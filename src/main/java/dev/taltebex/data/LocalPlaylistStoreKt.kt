/*
 * Declares the DataStore named local_playlists that LocalPlaylistStore reads and writes, and
 * converts between Song and the stored LocalTrack.
 */
@file:JvmName("LocalPlaylistStoreKt")

package dev.taltebex.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import dev.taltebex.domain.Song

internal val Context.localPlaylistsDataStore: DataStore<Preferences> by preferencesDataStore(name = "local_playlists")

/**
 * The second Song argument is passed as null, because toLocalTrack stores no value for it.
 */
fun LocalTrack.toSong(): Song = Song(
  bvid, null, aid, title, artist, coverUrl,
  durationSec,
)

fun Song.toLocalTrack(): LocalTrack = LocalTrack(bvid, title, artist, coverUrl, durationSec, aid)
