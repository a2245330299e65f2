/*
 * Fixes the top-level tabs, pairing each route string with a Chinese label and a filled Material
 * icon.
 */
package dev.taltebex.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each entry's ordinal and the order returned by entries and values().
 */
enum class TopTab(val route: String, val label: String, val icon: ImageVector) {
    HOME(Routes.HOME, "首页", Icons.Filled.Home),
    SEARCH(Routes.SEARCH, "搜索", Icons.Filled.Search),
    PLAYLIST(Routes.PLAYLIST, "歌单", Icons.Filled.QueueMusic),
    MINE(Routes.MINE, "我的", Icons.Filled.Person),
}
