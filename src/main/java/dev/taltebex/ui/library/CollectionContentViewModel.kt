/*
 * Backs a screen for one collection, identified by mid and seasonId, by loading its pages from
 * CollectionRepository into a single UiState flow. load fetches page one along with the metadata,
 * and loadMore adds one more page. loadAll and playWithFill walk all remaining pages with retries
 * and deduplicate songs by bvid. The _loadingAll flag is shared by loadAll, playWithFill and
 * loadMore, so only one full fetch runs at a time and no single-page fetch starts during it; a
 * single-page reply that a full fetch has overtaken is dropped.
 * playWithFill also appends each new page to the player queue for as long as the player's session
 * stays the same.
 */
package dev.taltebex.ui.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.taltebex.data.CollectionRepository
import dev.taltebex.data.CollectionStore
import dev.taltebex.data.FavoriteRepository
import dev.taltebex.domain.Song
import dev.taltebex.player.PlayerController
import dev.taltebex.ui.toMediaItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CollectionContentViewModel(
    private val collectionRepo: CollectionRepository,
    val mid: Long,
    val seasonId: Long,
    private val playerController: PlayerController,
    val favRepo: FavoriteRepository,
    private val collectionStore: CollectionStore,
) : ViewModel() {

    /**
     * page is the last page number fetched, and hasMore tells whether page + 1 may be requested.
     */
    data class UiState(
        val title: String = "",
        val cover: String? = null,
        val upperName: String = "",
        val intro: String = "",
        val total: Int = 0,
        val songs: List<Song> = emptyList(),
        val page: Int = 1,
        val hasMore: Boolean = false,
        val loading: Boolean = true,
        val loadingMore: Boolean = false,
        val loadingAll: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Page one starts loading as soon as the view model is created.
     */
    init {
        load()
    }

    /**
     * This flag is kept outside UiState and read synchronously before any launch, so a second full
     * fetch returns at once.
     */
    private val _loadingAll = MutableStateFlow(false)
    val loadingAll: StateFlow<Boolean> = _loadingAll.asStateFlow()

    /**
     * Always restarts from page one and replaces the song list. upperName comes from the first
     * song's artist, and missing meta gives empty strings and a total of 0.
     */
    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val page = collectionRepo.page(mid, seasonId, 1)
                val meta = page.meta
                _state.update {
                    it.copy(
                        loading = false,
                        title = meta?.title.orEmpty(),
                        cover = meta?.cover,
                        upperName = page.songs.firstOrNull()?.artist.orEmpty(),
                        intro = meta?.intro.orEmpty(),
                        total = meta?.total ?: 0,
                        songs = page.songs,
                        page = 1,
                        hasMore = page.hasMore,
                    )
                }
            } catch (e: Exception) {
                // On failure only the message is stored; the songs already in state are kept.
                _state.update { it.copy(loading = false, error = e.message) }
            }
        }
    }

    /**
     * 先用已加载的 songs 立即装队列播放，再在后台逐页拉取剩余分页：
     * 每页按 bvid 去重后写回 state，并 appendSongsToQueue 追加到队列尾部。
     * 播放会话变化（已切到别的播放）时停止追加。
     * replace 为 false 时，正在加载或正在拉全则直接忽略。
     */
    fun playWithFill(startIndex: Int, playLoaded: (List<Song>, Int) -> Unit, replace: Boolean = false) {
        // Captured before launching, so playback and paging both start from the same songs, page
        // and hasMore.
        val snapshot = _state.value
        // With replace set to true, the call proceeds even while a load or fill is running.
        if (!replace && (snapshot.loading || _loadingAll.value)) return
        _loadingAll.value = true
        viewModelScope.launch {
            // The player receives the already-loaded songs first, so playback begins before any
            // further page is fetched.
            playLoaded(snapshot.songs, startIndex)
            // The session is recorded after playLoaded. If it changes later, the fill stops, and
            // return@launch still reaches the finally block.
            val session = playerController.session
            try {
                var currentPage = snapshot.page
                var hasMore = snapshot.hasMore
                var accumulated = snapshot.songs
                while (hasMore && playerController.session == session) {
                    var retry = 0
                    var pgData: CollectionRepository.Page? = null
                    // Each page gets up to three tries, 1.5 s apart. For example, fail, fail,
                    // succeed continues the fill, while three failures rethrow and end it with
                    // earlier pages kept.
                    while (pgData == null) {
                        if (!hasMore || playerController.session != session) return@launch
                        try {
                            pgData = collectionRepo.page(mid, seasonId, currentPage + 1)
                        } catch (e: Exception) {
                            retry++
                            if (retry >= 3) throw e
                            delay(1500)
                        }
                    }
                    currentPage += 1
                    hasMore = pgData.hasMore
                    // 和累积列表按 bvid 去重
                    val added = pgData.songs.filter { n -> accumulated.none { it.bvid == n.bvid } }
                    // A page that adds nothing leaves both state and queue untouched, although
                    // currentPage still advances locally.
                    if (added.isNotEmpty()) {
                        accumulated = accumulated + added
                        _state.update {
                            it.copy(songs = accumulated, page = currentPage, hasMore = hasMore)
                        }
                        // Only the new songs are appended, so the queue order follows the songs
                        // list.
                        playerController.appendSongsToQueue(added.map { it.toMediaItem() })
                    }
                }
            } catch (_: Exception) {
                // 部分拉取失败：已拉到的歌已经写进 state + 队列，用户能正常听
            } finally {
                // Cleared on every exit, including a session change or a failure.
                _loadingAll.value = false
            }
        }
    }

    /**
     * 退订：调 API 删云端收藏 + 本地 CollectionStore 同步删除，完成后回调 onDone。
     */
    fun unsubscribe(onDone: () -> Unit) {
        viewModelScope.launch {
            // 云端先删；失败也照样删本地。
            runCatching { favRepo.unfavSeason(seasonId) }
            collectionStore.removeBySeasonId(seasonId)
            onDone()
        }
    }

    fun loadMore() {
        val s = _state.value
        // Skips while any fetch is running or when no further page exists.
        if (s.loading || s.loadingMore || _loadingAll.value || !s.hasMore) return
        viewModelScope.launch {
            _state.update { it.copy(loadingMore = true) }
            try {
                val next = collectionRepo.page(mid, seasonId, s.page + 1)
                _state.update {
                    // A full fetch that started meanwhile has moved page on and fetched this page
                    // too, so a late reply only clears the flag.
                    if (it.page != s.page) return@update it.copy(loadingMore = false)
                    it.copy(
                        songs = (it.songs + next.songs).distinctBy { song -> song.bvid },
                        page = s.page + 1,
                        hasMore = next.hasMore,
                        loadingMore = false,
                    )
                }
            } catch (e: Exception) {
                // Failure only clears loadingMore and sets no error, so the list stays and the
                // call can be repeated.
                _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    /**
     * 自动拉取全部剩余分页。
     *
     * 单页失败时间隔 1.5s 重试，同一页累计 3 次失败则停止拉取。
     * onDone 在结束后（无论成功与否）回调当前 state 中的 songs。
     */
    fun loadAll(onDone: ((List<Song>) -> Unit)? = null) {
        if (_loadingAll.value) return
        viewModelScope.launch {
            _loadingAll.value = true
            try {
                // Continues from whatever page the state already holds after load or loadMore.
                var currentPage = _state.value.page
                var hasMore = _state.value.hasMore
                var accumulated = _state.value.songs
                while (hasMore) {
                    // 单页最多尝试 3 次，间隔 1.5s
                    var retry = 0
                    var pgData: CollectionRepository.Page? = null
                    while (pgData == null) {
                        try {
                            pgData = collectionRepo.page(mid, seasonId, currentPage + 1)
                        } catch (e: Exception) {
                            retry++
                            if (retry >= 3) throw e
                            delay(1500L)
                        }
                    }
                    currentPage += 1
                    hasMore = pgData.hasMore
                    // 和累积列表按 bvid 去重
                    val added = pgData.songs.filter { n -> accumulated.none { it.bvid == n.bvid } }
                    if (added.isNotEmpty()) {
                        accumulated = accumulated + added
                        _state.update { it.copy(songs = accumulated, page = currentPage, hasMore = hasMore) }
                    } else {
                        // Page and hasMore are written even when a page adds no songs, unlike in
                        // playWithFill.
                        _state.update { it.copy(page = currentPage, hasMore = hasMore) }
                    }
                }
            } catch (_: Exception) {
                // 失败不阻塞 —— 已拉到的部分保留在 state 中。
            } finally {
                _loadingAll.value = false
                // onDone receives the state's songs after the flag clears, including partial
                // results after a failure.
                onDone?.invoke(_state.value.songs)
            }
        }
    }
}
