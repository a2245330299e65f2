/*
 * Stand-in for the two lyric hosts, music.163.com (song search, lyric by id) and lrclib.net
 * (search): each searches its own part of the catalogue; a song matches when the query holds its
 * name or the name holds the query.
 */
package webapi

private fun matches(q: String, name: String) = q.contains(name, true) || name.contains(q.trim(), true)

internal fun WebApi.lyrics(c: Call): Res? = when (c.host + c.path) {
    "music.163.com/api/search/get/web" -> cat.netease.filter { matches(c.p["s"].orEmpty(), it.name) }.let { hits ->
        json(mapOf("code" to 200, "result" to mapOf("songCount" to hits.size, "songs" to hits.drop(c.int("offset", 0)).take(c.int("limit", 30)).map {
            mapOf("id" to it.id, "name" to it.name, "duration" to it.duration, "artists" to listOf(mapOf("name" to it.artist)))
        })))
    }
    "music.163.com/api/song/lyric" -> cat.netease.firstOrNull { it.id.toString() == c.p["id"] }.let {
        json(mapOf("code" to 200, "lrc" to mapOf("version" to 1, "lyric" to it?.lrc.orEmpty()), "tlyric" to mapOf("version" to 1, "lyric" to it?.tlyric.orEmpty())))
    }
    "lrclib.net/api/search" -> json(cat.lrclib.filter { matches(c.p["q"].orEmpty(), it.trackName) }.map {
        mapOf("id" to it.id, "trackName" to it.trackName, "artistName" to it.artistName, "duration" to it.duration,
            "instrumental" to false, "syncedLyrics" to it.syncedLyrics)
    })
    else -> null
}
