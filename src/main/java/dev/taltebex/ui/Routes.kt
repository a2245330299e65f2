/*
 * Holds navigation route strings: plain constants for fixed screens, templates with placeholders
 * for parameterised screens, and builders that fill those templates.
 */
package dev.taltebex.ui

import android.net.Uri

/**
 * 路由与路由模板。[folder]、[collection]、[localPlaylist] 把参数装进路由字符串,标题经 URI 转义。
 */
object Routes {
    const val HOME = "home"
    const val MINE = "mine"
    const val PLAYLIST = "playlist"
    const val SEARCH = "search"

    const val PLAYBACK_SETTINGS = "library/playback-settings"
    const val DOWNLOADED = "library/downloaded"
    const val PLAY_HISTORY = "library/play-history"

    // 「关于」页。
    const val ABOUT = "library/about"

    // ?title= 为可选参数。
    const val FOLDER = "library/folder/{folderId}?title={title}"
    /**
     * Each builder below must keep the same path shape as its template, or the built route will
     * not match.
     */
    const val COLLECTION = "library/collection/{mid}/{seasonId}?title={title}"
    const val LOCAL_PLAYLIST = "library/local/{playlistId}?title={title}"

    /**
     * Uri.encode escapes the title so characters such as ? or & cannot break the query, while ids
     * go in raw.
     */
    fun folder(id: Long, title: String) = "library/folder/$id?title=${Uri.encode(title)}"

    fun collection(mid: Long, seasonId: Long, title: String) =
        "library/collection/$mid/$seasonId?title=${Uri.encode(title)}"

    fun localPlaylist(id: Long, title: String) =
        "library/local/$id?title=${Uri.encode(title)}"
}
