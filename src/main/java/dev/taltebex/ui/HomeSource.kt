/*
 * Lists the sources the home screen can switch between, each carrying the label, title and
 * subtitle shown for it.
 */
package dev.taltebex.ui

/**
 * 首页的切换源,每个源的标签/标题/副标题。
 */
enum class HomeSource(val label: String, val title: String, val subtitle: String) {
    RANKING("热歌榜", "B 站热歌榜", "实时飙升"),
    RECOMMEND("推荐", "猜你喜欢", "根据你的口味"),
    POPULAR("热门", "全站热门", "大家都在看"),
    MUSIC_RANK("排行", "音乐区排行", "官方分区榜"),
    HISTORY("最近", "最近播放", "接着上次听"),
}
