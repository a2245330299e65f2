/*
 * Shows one favorite folder's songs page by page and drives playback from them. load fetches page
 * 1 on creation, loadMore appends the next page when the list scrolls, and loadAll or playWithFill
 * pull every remaining page in the background. All of them share the songs, page and hasMore
 * fields in _state, and _loadingAll keeps the background fetches from running at the same time as
 * each other or as loadMore. playWithFill also appends each new page to the player queue until the
 * player session changes. Removal drops songs from the list at once, then asks the repository and
 * reloads page 1 if any removal fails.
 */
package dev.taltebex.ui.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.taltebex.data.FavoriteRepository
import dev.taltebex.domain.Song
import dev.taltebex.player.PlayerController
import dev.taltebex.ui.toMediaItem
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FolderContentViewModel(
    val favRepo: FavoriteRepository,
    val folderId: Long,
    private val playerController: PlayerController
) : ViewModel() {

    /**
     * page is the last page fetched. loading starts true so the first frame already shows loading
     * before load() finishes.
     */
    data class UiState(
        val songs : List<Song>   = emptyList(),
        val page  : Int          = 1,
        val hasMore: Boolean     = false,
        val loading: Boolean     = true,
        val loadingMore: Boolean = false,
        val error : String?      = null,
        val intro : String       = "",
        val actionError : String? = null
    )

    private val _state = MutableStateFlow(UiState())
    val state = _state.asStateFlow()

    /**
     * Kotlin runs initializers in declaration order, so this runs before _loadingAll below is set;
     * code called from here must only touch _state.
     */
    init { load() }

    private val _loadingAll = MutableStateFlow(false)

    /**
     * 「正在后台加载整个歌单」标志，给 UI 显示一个轻 loading 指示。
     * 只 loadAll / playWithFill 时置 true；普通 loadMore（列表滚动触发）不置，
     * 避免滚动时也整屏"加载中"。
     */
    val loadingAll: StateFlow<Boolean> = _loadingAll.asStateFlow()

    /**
     * Always restarts at page 1 and replaces songs outright. On failure the old songs stay and
     * error carries the message.
     */
    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val result = favRepo.folderContents(folderId, page = 1)
                _state.update {
                    it.copy(songs = result.songs, page = 1,
                            hasMore = result.hasMore, loading = false,
                            intro = result.intro)
                }
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.message) }
            }
        }
    }

    fun loadMore() {
        // The page number comes from this snapshot, so if page is 2 the request is for page 3.
        val s = _state.value
        // 后台全量加载期间（loadingAll）禁止按需加载，避免重复请求同一页导致重复歌曲
        if (s.loading || s.loadingMore || _loadingAll.value || !s.hasMore) return
        viewModelScope.launch {
            _state.update { it.copy(loadingMore = true) }
            try {
                val next = s.page + 1
                val result = favRepo.folderContents(folderId, page = next)
                _state.update {
                    // A full load that started meanwhile has moved page on and fetched this page
                    // too, so a late reply only clears the flag.
                    if (it.page != s.page) return@update it.copy(loadingMore = false)
                    // distinctBy keeps the first song with each bvid, so a song repeated across
                    // pages shows once.
                    it.copy(songs = (it.songs + result.songs).distinctBy { s -> s.bvid },
                            page = next, hasMore = result.hasMore,
                            loadingMore = false)
                }
            } catch (e: Exception) {
                // page and hasMore stay as they were, so the next scroll asks for the same page
                // again; no error is shown.
                _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    // ===== 后台加载整个歌单 =====
    // loadAll 一次性把所有页拉完，填满 _state.songs。
    fun loadAll(onDone: ((List<Song>) -> Unit)? = null) {
        if (_loadingAll.value) return
        viewModelScope.launch {
            _loadingAll.value = true
            try {
                // 连续拉取所有页，直到没有更多。每页都并入最新的 _state.songs，加载期间移除的歌不会被带回来。
                var pageN = _state.value.page
                var more  = _state.value.hasMore
                var retry = 0
                while (more) {
                    // retry counts failures in a row: the first and second set it to 1 and 2 and
                    // wait 1.5 s, the third throws. That makes three tries per page at most.
                    val result = try {
                        favRepo.folderContents(folderId, page = pageN + 1)
                    } catch (e: Exception) {
                        // 某页失败 → 短暂退避后重试同一页；最多重试 3 次
                        if (++retry >= 3) throw e
                        delay(1500)
                        continue
                    }
                    // One success resets the count, so the limit applies per page, not to the
                    // whole run.
                    retry = 0
                    pageN += 1
                    more = result.hasMore
                    // Publishing after each page lets the list grow while the loop runs.
                    _state.update {
                        it.copy(songs = (it.songs + result.songs).distinctBy { s -> s.bvid },
                                page = pageN, hasMore = more)
                    }
                }
            } catch (_: Exception) { /* 重试仍失败：已拿到的歌曲会保留，callback 用拿到的部分 */ }
            finally {
                // Clears the flag whether all pages loaded or a page gave up. onDone still gets
                // the songs fetched so far.
                _loadingAll.value = false
                // 把歌单交给调用方。
                // 即使部分页失败，callback 拿到的是已加载的那部分。
                onDone?.invoke(_state.value.songs)
            }
        }
    }

    /**
     * 用户点某首歌：先立刻播放已加载的部分，
     * 同时后台拉剩余页面，每拉到一页就把新歌追加到播放队列末尾。
     *
     * 实现要点：
     *   1. 先用 playLoaded 播已加载的歌
     *   2. 然后循环拉所有剩余页，每页的新歌 append 到播放器队列
     *   3. 播放会话变化时停止后续 append
     *
     * @param startIndex  用户点击那首歌在已加载列表里的 index
     * @param playLoaded  把当前已加载的歌和 startIndex 交给播放器的 callback
     * @param replace     true 时跳过 loading / loadingAll 检查，直接开始（边加载边播）；
     *     false 时若正在加载则不触发。
     */
    fun playWithFill(
        startIndex: Int,
        playLoaded: (List<Song>, Int) -> Unit,
        replace: Boolean = false
    ) {
        // Songs, page and hasMore are read once here. Both the player and the background loop
        // start from this snapshot.
        val s = _state.value
        // 同一次加载中不重复触发；replace=true（边加载边播）跳过 load/loadingAll 闸门
        if (!replace && (s.loading || _loadingAll.value)) return
        // Setting the flag before launch makes a second call in the same frame return at the gate,
        // unless replace is true.
        _loadingAll.value = true   // 整个 fill 过程都显示「正在加载」标识
        viewModelScope.launch {
            // 立刻播已加载的部分
            playLoaded(s.songs, startIndex)

            // 记住当前播放会话，如果用户中途切走了就放弃后续 append
            val sessionToken = playerController.session
            try {
                // 后台继续拉剩余页面。
                // 累积 `all` 本地引用做去重基准，不从 _state.value 重读。
                var pageN   = s.page
                var more    = s.hasMore
                var all     = s.songs        // 起始用已加载那批做基准，下面只追加本次新拉到的
                var retries = 0              // 连续续页失败计数，上限 3 次后放弃
                // The session is checked only before each request, and the loop stops as soon as
                // it differs.
                while (more && playerController.session == sessionToken) {
                    val result = try {
                        favRepo.folderContents(folderId, page = pageN + 1)
                    } catch (e: Exception) {
                        // 某页失败 → 短暂退避后重试同一页（不丢歌）。
                        // 最多连续 3 次，之后放弃。
                        if (++retries >= 3) throw e
                        delay(1500)
                        continue
                    }
                    retries = 0
                    pageN = pageN + 1
                    more  = result.hasMore
                    // 按 bvid 过滤掉已经在 all 里的歌（避免同一页重复拉时再次 append）
                    val newSongs = result.songs.filter { song -> all.none { it.bvid == song.bvid } }
                    // If the whole page was duplicates, nothing is published or queued, but pageN
                    // still moves on.
                    if (newSongs.isNotEmpty()) {
                        all = all + newSongs
                        // 同时把本页新增歌更新到 _state.songs，UI 能同步看到
                        // 并入最新的 songs：加载期间被移除的歌不会回来
                        _state.update { it.copy(songs = it.songs + newSongs, page = pageN, hasMore = more) }
                        // 插到播放器 queue 末尾
                        playerController.appendSongsToQueue(newSongs.map { it.toMediaItem() })
                    }
                }
            } catch (_: Exception) {
            } finally {
                _loadingAll.value = false
            }
        }
    }

    /**
     * onDeleted runs only after the repository call returns without throwing.
     */
    fun deleteFolder(onDeleted: () -> Unit) {
        viewModelScope.launch {
            try {
                favRepo.deleteFolder(folderId)
                onDeleted()
            } catch (e: Exception) {
                _state.update { it.copy(actionError = "删除失败:${e.message}") }
            }
        }
    }

    fun clearActionError() = _state.update { it.copy(actionError = null) }

    /**
     * 把一首歌（或一批歌）从当前收藏夹移除。
     *
     * 实现要点：
     *   - 移除需要 aid，Song 没有 aid 时先用 [ensureAid] 补全
     *   - 串行执行，歌与歌之间间隔 300ms
     *   - 立刻把要移除的歌从本地 songs 列表里抠掉（乐观 UI）
     */
    fun removeFromFolder(song: Song, onDone: () -> Unit = {}) =
        removeFromFolder(listOf(song), onDone)

    /**
     * An empty list returns at once, and onDone is not called.
     */
    fun removeFromFolder(songs: List<Song>, onDone: () -> Unit = {}) {
        if (songs.isEmpty()) return
        viewModelScope.launch {
            // 乐观：先把 UI 列表抠干净，哪怕后端稍慢用户立刻看到变化
            val targetBvids = songs.map { it.bvid }.toSet()
            // Removed before any network call, so the list changes right away even if the requests
            // later fail.
            _state.update { it.copy(songs = it.songs.filterNot { s -> s.bvid in targetBvids }) }

            var failedCount = 0
            songs.forEachIndexed { i, s ->
                if (i > 0) delay(300)
                try {
                    val aid = ensureAid(s)
                    // An aid of zero or less counts as a failure for that song.
                    if (aid <= 0L) throw IOException("取 aid 失败")
                    favRepo.modify(aid, delIds = folderId.toString())
                } catch (_: Exception) {
                    failedCount++
                }
            }
            // Called after every song has been tried, whether or not any failed.
            onDone()
            if (failedCount > 0) {
                // 有失败时提示一下
                _state.update { it.copy(actionError = "有 $failedCount 首移除失败,已刷新列表") }
                // 后端没真删掉的歌本地已经去掉了，重新拉一遍让 UI 修正回来
                load()
            }
        }
    }

    /** 取歌的 aid；本地有就直接用，没有则通过 favRepo.fetchAid 查询 */
    private suspend fun ensureAid(s: Song): Long {
        // Uses the song's own aid when it is positive and only asks the repository otherwise.
        if (s.aid > 0) return s.aid
        return favRepo.fetchAid(s.bvid)
    }
}
