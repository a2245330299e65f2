/*
 * Stand-in for the video site's web API (api., s.search. and www. hosts): search, suggest, feeds
 * and ranks, view, playurl, player info, seasons, favourites, hot replies and the account, each
 * computed from the catalogue and the server's state in the JSON shape the app decodes.
 */
package webapi

/** 榜单、收藏夹等每页条数（音乐综合榜每页 5 条）。 */
private const val RANK_PAGE = 5
private const val WBI_IMG = "5f1c0a93b6e84d27a1c3e9f0d8b7a642"
private const val WBI_SUB = "e27b94c1d0a3f65b8c9d2e1f0a7b6c35"

internal fun WebApi.session(c: Call) = c.cookie("SESSDATA")?.let { sessions[it] }
internal val notLoggedIn get() = err(-101, "账号未登录")

private fun up(o: Owner) = mapOf("mid" to o.mid, "name" to o.name)
private fun clock(s: Long) = "%d:%02d".format(s / 60, s % 60)

internal fun WebApi.item(v: Video) = mapOf(
    "bvid" to v.bvid, "aid" to v.aid, "cid" to v.cid, "title" to v.title, "pic" to cover(v.cover),
    "duration" to v.duration, "owner" to up(v.owner), "stat" to mapOf("view" to v.play, "like" to v.like),
)

internal fun WebApi.site(c: Call): Res? {
    val me = session(c)
    val v = cat.video(c.p["bvid"]) ?: cat.byAid(c.p["aid"] ?: c.p["avid"])
    val pn = c.int("pn", 1)
    val ps = c.int("ps", 20)
    return when (c.path) {
        "/x/frontend/finger/spi" -> ok(mapOf("b_3" to hex().uppercase() + "infoc", "b_4" to hex().uppercase() + "-ff"))
        "/main/suggest" -> {
            val term = c.p["term"].orEmpty().trim()
            val words = cat.videos.flatMap { listOfNotNull(it.song, it.title, it.owner.name) + it.tags }
            json(mapOf("code" to 0, "result" to mapOf("tag" to words.distinct().filter { term.isNotEmpty() && it.contains(term, true) }
                .take(10).map { mapOf("value" to it, "term" to it, "name" to it) })))
        }
        "/x/web-interface/search/type" -> {
            val words = c.p["keyword"].orEmpty().split(' ').filter { it.isNotBlank() }
            val hits = cat.videos.filter { x -> words.isNotEmpty() && words.all { x.text.contains(it, true) } }
            val size = c.int("page_size", 20)
            val page = c.int("page", 1)
            ok(mapOf("page" to page, "pagesize" to size, "numResults" to hits.size, "numPages" to (hits.size + size - 1) / size,
                "result" to hits.page(page, size).map { x ->
                    val title = words.fold(x.title) { t, w -> t.replace(Regex(Regex.escape(w), RegexOption.IGNORE_CASE)) { "<em class=\"keyword\">${it.value}</em>" } }
                    mapOf("type" to "video", "bvid" to x.bvid, "aid" to x.aid, "title" to title, "author" to x.owner.name,
                        "mid" to x.owner.mid, "pic" to cover(x.cover), "duration" to clock(x.duration), "play" to x.play)
                }))
        }
        "/x/web-interface/view" -> v?.let {
            ok(item(it) + mapOf("pages" to it.parts.mapIndexed { i, p -> mapOf("cid" to p.cid, "page" to i + 1, "part" to p.part, "duration" to p.duration) }))
        } ?: err(-404, "啥都木有")
        "/x/web-interface/wbi/index/top/feed/rcmd" -> {
            // 每次换一批：起点轮转。
            val n = cat.videos.size
            rcmdShift += 3
            ok(mapOf("item" to List(minOf(ps, n)) { item(cat.videos[(it + rcmdShift - 3) % n]) }))
        }
        "/x/web-interface/popular" -> cat.videos.sortedByDescending { it.like }
            .let { all -> ok(mapOf("list" to all.page(pn, ps).map { item(it) }, "no_more" to (pn * ps >= all.size))) }
        "/x/web-interface/ranking/v2" -> ok(mapOf("list" to cat.videos.sortedByDescending { it.play }.map { item(it) }))
        "/x/web-interface/archive/related" -> v?.let { src ->
            ok(cat.videos.filter { it !== src && (it.owner.mid == src.owner.mid || it.tags.any { t -> t in src.tags }) }
                .sortedByDescending { it.tags.count { t -> t in src.tags } }.take(10).map { item(it) })
        } ?: err(-404, "啥都木有")
        "/x/centralization/interface/music/comprehensive/web/rank" ->
            ok(mapOf("list" to cat.videos.filter { it.rank > 0 }.sortedBy { it.rank }.page(pn, RANK_PAGE).map {
                mapOf("rank" to it.rank, "bvid" to it.bvid, "cid" to it.cid.toString(), "aid" to it.aid.toString(),
                    "music_title" to (it.song ?: it.title), "author" to (it.singer ?: it.owner.name), "cover" to cover(it.cover),
                    "related_archive" to mapOf("bvid" to it.bvid, "title" to it.title, "duration" to it.duration))
            }))
        "/x/web-interface/history/cursor" -> if (me == null) notLoggedIn else ok(mapOf("list" to cat.history.take(c.int("ps", 20)).mapNotNull { h ->
            cat.video(h.bvid)?.let {
                // Cursor paging is not modelled. The list is always the first ps entries and
                // carries no cursor for a next page, while the site's history feed pages by
                // cursor.
                mapOf("title" to it.title, "cover" to cover(it.cover), "history" to mapOf("oid" to it.aid, "bvid" to it.bvid, "cid" to it.cid, "business" to "archive"),
                    "progress" to h.progress, "duration" to it.duration, "author_name" to it.owner.name)
            }
        }))
        "/x/player/playurl", "/x/player/wbi/playurl" -> {
            val part = v?.parts?.firstOrNull { it.cid.toString() == c.p["cid"] } ?: return err(-404, "啥都木有")
            fun stream(id: Int, bandwidth: Int, codecs: String, w: Int = 0, h: Int = 0) = "$baseUrl/media/${part.cid}/$id-$codecs.m4s".let {
                mapOf("id" to id, "baseUrl" to it, "backupUrl" to listOf("$it?backup=1"), "bandwidth" to bandwidth, "codecs" to codecs, "width" to w, "height" to h)
            }
            // 无损（flac）只给登录了的大会员。
            val flac = if (me != null && cat.account.vip != null) mapOf("display" to true, "audio" to stream(30251, 900000, "fLaC")) else null
            // The answer is always DASH at quality 80, whatever qn or fnval ask for. The site
            // answers with a durl list instead when fnval does not request DASH.
            ok(mapOf("quality" to 80, "dash" to mapOf("duration" to part.duration, "flac" to flac,
                "audio" to listOf(stream(30280, 192000, "mp4a.40.2"), stream(30232, 132000, "mp4a.40.2"), stream(30216, 67000, "mp4a.40.5")),
                "video" to listOf(stream(80, 2400000, "avc1.640032", 1920, 1080), stream(80, 1600000, "hev1.1.6.L120.90", 1920, 1080),
                    stream(64, 1200000, "avc1.640028", 1280, 720), stream(32, 600000, "avc1.64001F", 852, 480)))))
        }
        "/x/player/v2" -> v?.let {
            ok(mapOf("bvid" to it.bvid, "cid" to it.cid,
                "subtitle" to mapOf("subtitles" to if (it.subtitle.isEmpty()) emptyList() else
                    listOf(mapOf("lan" to "zh-CN", "lan_doc" to "中文（中国）", "subtitle_url" to "$baseUrl/subtitle/${it.bvid}.json"))),
                "bgm_info" to it.song?.let { s -> mapOf("music_title" to s, "music_singer" to it.singer) }))
        } ?: err(-404, "啥都木有")
        "/x/web-interface/nav" -> {
            val wbi = mapOf("img_url" to "$baseUrl/bfs/wbi/$WBI_IMG.png", "sub_url" to "$baseUrl/bfs/wbi/$WBI_SUB.png")
            val a = cat.account
            if (me == null) json(mapOf("code" to -101, "message" to "账号未登录", "data" to mapOf("isLogin" to false, "wbi_img" to wbi)))
            else ok(mapOf("isLogin" to true, "mid" to a.mid, "uname" to a.uname, "face" to cover(a.face), "money" to a.coin,
                "level_info" to mapOf("current_level" to a.level), "vipStatus" to if (a.vip != null) 1 else 0,
                "vip" to mapOf("status" to if (a.vip != null) 1 else 0, "type" to if (a.vip != null) 2 else 0, "label" to mapOf("text" to a.vip.orEmpty())),
                "wbi_img" to wbi))
        }
        "/x/web-interface/card" -> (cat.videos.map { it.owner } + Owner(cat.account.mid, cat.account.uname))
            .firstOrNull { it.mid.toString() == c.p["mid"] }?.let { ok(up(it)) } ?: err(-404, "用户不存在")
        "/x/polymer/web-space/seasons_archives_list" -> cat.seasons.firstOrNull { it.id.toString() == c.p["season_id"] }?.let { s ->
            val size = c.int("page_size", 30)
            ok(mapOf("meta" to mapOf("season_id" to s.id, "mid" to s.mid, "name" to s.title, "total" to s.archives.size, "cover" to cover(s.cover), "intro" to s.intro),
                "archives" to s.archives.page(c.int("page_num", 1), size).mapNotNull { cat.video(it) }
                    .map { mapOf("aid" to it.aid, "bvid" to it.bvid, "title" to it.title, "pic" to cover(it.cover), "duration" to it.duration) },
                "page" to mapOf("page_num" to c.int("page_num", 1), "page_size" to size, "total" to s.archives.size)))
        } ?: err(-404, "合集不存在")
        "/x/space/fav/season/list" -> cat.seasons.firstOrNull { it.id.toString() == c.p["season_id"] }?.let { s ->
            ok(mapOf("info" to mapOf("id" to s.id, "title" to s.title, "cover" to cover(s.cover), "media_count" to s.archives.size,
                "upper" to up(cat.videos.first { it.owner.mid == s.mid }.owner))))
        } ?: err(-404, "合集不存在")
        "/x/v2/reply/main" -> cat.byAid(c.p["oid"])?.let {
            // Every reply comes in one page, marked as both the beginning and the end. The site
            // pages replies by the cursor.
            ok(mapOf("cursor" to mapOf("is_begin" to true, "is_end" to true, "next" to 2, "mode" to 3),
                "replies" to it.replies.sortedByDescending { r -> r.like }.map { r ->
                    mapOf("rpid" to r.rpid, "oid" to it.aid, "like" to r.like, "action" to if (me != null && r.liked) 1 else 0,
                        "member" to mapOf("uname" to r.uname), "content" to mapOf("message" to r.message))
                }))
        } ?: err(-404, "啥都木有")
        "/x/v2/reply/action" -> {
            val r = cat.videos.flatMap { it.replies }.firstOrNull { it.rpid.toString() == c.p["rpid"] }
            when {
                me == null -> notLoggedIn
                r == null -> err(12022, "已经被删除了")
                else -> {
                    // No csrf parameter is checked here. The site rejects write requests whose
                    // csrf does not match the bili_jct cookie.
                    val like = c.p["action"] == "1"
                    if (like != r.liked) { r.liked = like; r.like += if (like) 1 else -1 }
                    ok(null)
                }
            }
        }
        else -> when {
            // The favourite writes behind this (add, update, delete, deal) do not check csrf
            // either, unlike the site.
            c.path.startsWith("/x/v3/fav/") -> if (me == null) notLoggedIn else fav(c)
            // 续期时抓取 refresh_csrf 的页面；refresh_csrf 不校验。
            c.path.startsWith("/correspond/1/") -> text(200, "<html><body><div id=\"1-name\">${hex()}</div></body></html>", "text/html")
            else -> null
        }
    }
}

/** 收藏夹（需登录）：自己的收藏夹、收藏的收藏夹与合集，增删改。 */
private fun WebApi.fav(c: Call): Res? {
    val a = cat.account
    val mine = cat.folders.filter { it.mid == a.mid }
    val pn = c.int("pn", 1)
    val ps = c.int("ps", 20)
    fun ids(k: String) = c.p[k].orEmpty().split(',')
    fun folder(f: Folder) = mapOf(
        "id" to f.id, "fid" to f.id / 100, "mid" to f.mid, "attr" to if (f.private) 1 else 0, "title" to f.title, "intro" to f.intro,
        "cover" to f.medias.firstOrNull()?.let { cat.video(it) }?.let { cover(it.cover) }, "media_count" to f.medias.size,
        "upper" to mapOf("mid" to f.mid, "name" to if (f.mid == a.mid) a.uname else cat.videos.first { it.owner.mid == f.mid }.owner.name),
    )
    fun list(all: List<Map<String, Any?>>) = ok(mapOf("count" to all.size, "list" to all.page(pn, ps), "has_more" to (pn * ps < all.size)))
    return when (c.path.removePrefix("/x/v3/fav/")) {
        "folder/created/list" -> list(mine.map { folder(it) })
        "folder/collected/list" -> list(a.followedSeasons.mapNotNull { id -> cat.seasons.firstOrNull { it.id == id } }.map { s ->
            mapOf("id" to s.id, "mid" to s.mid, "type" to 21, "title" to s.title, "cover" to cover(s.cover), "intro" to s.intro,
                "media_count" to s.archives.size, "upper" to mapOf("mid" to s.mid, "name" to cat.videos.first { it.owner.mid == s.mid }.owner.name))
        } + a.subscribedFolders.mapNotNull { cat.folder(it.toString()) }.map { folder(it) + ("type" to 11) })
        "folder/created/list-all" -> {
            val bvid = cat.byAid(c.p["rid"])?.bvid
            ok(mapOf("count" to mine.size, "list" to mine.map { folder(it) + ("fav_state" to if (bvid in it.medias) 1 else 0) }))
        }
        "resource/list" -> cat.folder(c.p["media_id"])?.let { f ->
            ok(mapOf("info" to folder(f), "has_more" to (pn * ps < f.medias.size), "medias" to f.medias.page(pn, ps).mapNotNull { cat.video(it) }.map {
                mapOf("id" to it.aid, "type" to 2, "bvid" to it.bvid, "title" to it.title, "cover" to cover(it.cover), "duration" to it.duration,
                    "upper" to up(it.owner), "cnt_info" to mapOf("play" to it.play))
            }))
        } ?: err(-400, "收藏夹不存在")
        "folder/add" -> Folder(cat.folders.maxOf { it.id } + 1, a.mid, c.p["title"].orEmpty(), c.p["intro"].orEmpty(), c.p["privilege"] == "1", mutableListOf())
            .also { cat.folders += it }.let { ok(folder(it)) }
        "folder/update" -> mine.firstOrNull { it.id.toString() == c.p["media_id"] ?: c.p["pubid"] }
            ?.let { it.title = c.p["title"].orEmpty(); it.intro = c.p["intro"].orEmpty(); ok(folder(it)) } ?: err(-400, "收藏夹不存在")
        "folder/del" -> ids(if ("media_ids" in c.p) "media_ids" else "pubid")
            .let { del -> cat.folders.removeAll { it.mid == a.mid && it.id.toString() in del }; ok(0) }
        "resource/deal" -> cat.byAid(c.p["rid"])?.let { v ->
            mine.filter { it.id.toString() in ids("add_media_ids") && v.bvid !in it.medias }.forEach { it.medias.add(0, v.bvid) }
            mine.filter { it.id.toString() in ids("del_media_ids") }.forEach { it.medias.remove(v.bvid) }
            ok(mapOf("prompt" to false))
        } ?: err(-404, "啥都木有")
        "season/unfav" -> { a.followedSeasons.removeAll { it.toString() == c.p["season_id"] }; ok(null) }
        else -> null
    }
}
