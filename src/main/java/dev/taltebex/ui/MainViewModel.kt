/*
 * Holds all screen state between the UI and the song repository, the local stores and the player.
 * Every screen reads one MainUiState flow, which is rebuilt by copy-on-update from several
 * sources: player state collected in init (which also drives play-history recording and lyric
 * loading), home-feed loading and paging, search guarded by a generation counter, and the
 * search-history store. Separate single-value flows carry one-shot messages that the UI clears
 * through the matching consume method. Queue, playlist, favorite and download actions mostly
 * forward to PlayerController, the stores or the download manager, and seed an aid cache along the
 * way so favoriting can skip a lookup.
 */
package dev.taltebex.ui

import android.content.Context
import android.net.Uri
import android.view.Surface
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import dev.taltebex.TalteBexApp
import dev.taltebex.data.BiliSongRepository
import dev.taltebex.data.CollectionRepository
import dev.taltebex.data.DownloadedStore
import dev.taltebex.data.FavoriteRepository
import dev.taltebex.data.LocalPlaylistStore
import dev.taltebex.data.PlayHistoryStore
import dev.taltebex.data.SearchHistoryStore
import dev.taltebex.data.lyric.LyricLine
import dev.taltebex.data.lyric.LyricRepository
import dev.taltebex.data.toSong
import dev.taltebex.domain.NotLoggedInException
import dev.taltebex.domain.Song
import dev.taltebex.domain.SongRepository
import dev.taltebex.player.PlayerController
import dev.taltebex.player.PlayerState
import dev.taltebex.player.QueueEntry
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap

/**
 * All coroutines run in viewModelScope, so pending loads, paging loops and the sleep timer are
 * cancelled together when the ViewModel is cleared.
 */
class MainViewModel(
    private val repository: SongRepository,
    internal val playerController: PlayerController,
    val favoriteRepository: FavoriteRepository,
    private val searchHistoryStore: SearchHistoryStore,
    private val playHistoryStore: PlayHistoryStore,
    val localPlaylistStore: LocalPlaylistStore,
    private val downloadedStore: DownloadedStore,
    val lyricRepository: LyricRepository = LyricRepository(),
) : ViewModel() {

    /**
     * Set before the fetch starts and reset only when the fetch yields nothing, so repeated calls
     * during a fetch or after a success do no work.
     */
    private var hotKeywordsLoaded = false
    /**
     * mediaId of the last player state that was recorded in play history, so repeated emissions
     * for the same track add only one entry.
     */
    private var lastHistoryMediaId: String? = null
    /**
     * mediaId that lyrics were last requested for; a fetch whose result arrives after this has
     * changed is dropped, and replaceLyric accepts lines only for this id.
     */
    private var lastLyricMediaId: String? = null

    /**
     * Kept so that a new or emptied search cancels the request still in flight.
     */
    private var searchJob: Job? = null
    /** 每次发起搜索自增一次，避免慢请求返回后覆盖用户后续的搜索（竞态） */
    private var searchGeneration = 0

    /**
     * The running countdown; setSleepTimer always cancels it before starting another, so at most
     * one timer exists.
     */
    private var sleepTimerJob: Job? = null

    /**
     * Written only through update, so concurrent coroutines each copy the latest state instead of
     * overwriting each other's fields.
     */
    internal val _state = MutableStateFlow(MainUiState())
    val state: StateFlow<MainUiState> = _state.asStateFlow()

    /** 各首页来源已加载的歌曲缓存，切回已加载的来源时直接复用 */
    private val homeCache = mutableMapOf<HomeSource, List<Song>>()
    /**
     * Last page loaded for each pageable home source; loadHome resets it to 1 and loadMoreHome
     * advances it only after a page has been fetched.
     */
    private var popularPage = 1
    private var rankPage = 1

    /** 播放历史(本地) */
    val playHistory = playHistoryStore.history

    /** bvid -> aid 缓存,避免重复请求详情 */
    internal val aidCache = ConcurrentHashMap<String, Long>()

    /** 当前播放队列来自哪个歌单（如 folder:<id>、local:<id>），便于歌单页展示「正在播放」 */
    private val playingPlaylistKey = MutableStateFlow<String?>(null)

    /** 整单播放时队列第一首的 mediaId，用来确认当前队列仍是该歌单 */
    private var playingPlaylistAnchor: String? = null

    /** 取消收藏的结果:(bvid, 结果标记),UI 消费后清掉 */
    private val _unfavResult = MutableStateFlow<Pair<String, Boolean>?>(null)
    val unfavResult: StateFlow<Pair<String, Boolean>?> = _unfavResult.asStateFlow()

    /** 定时停止：null = 未开启；否则剩余整分钟数（每分钟减 1） */
    internal val _sleepMinutesLeft = MutableStateFlow<Int?>(null)
    val sleepMinutesLeft: StateFlow<Int?> = _sleepMinutesLeft.asStateFlow()

    /** 下载结果消息(单次,UI 显示后清掉) */
    internal val _downloadMessage = MutableStateFlow<String?>(null)
    val downloadMessage: StateFlow<String?> = _downloadMessage.asStateFlow()

    /** 队列变更提示(单次,UI 显示后清掉):入队去重/下一首等 */
    internal val _queueNotice = MutableStateFlow<String?>(null)
    val queueNotice: StateFlow<String?> = _queueNotice.asStateFlow()

    /**
     * Properties are initialized in declaration order, so suggestQuery and suggests further down
     * do not exist yet while this block runs; nothing started from here may touch them.
     */
    init {
        viewModelScope.launch {
            playerController.playerState().collect { player ->
                _state.update { it.copy(player = player) }
                // Runs on every player emission; both helpers compare the mediaId themselves, so
                // position or play/pause updates cause no extra history writes or lyric fetches.
                recordPlayHistory(player)
                loadLyricFor(player)
            }
        }
        // The store is loaded before its flow is collected, so the first value copied into state
        // is the stored history.
        viewModelScope.launch {
            searchHistoryStore.load()
            searchHistoryStore.history.collect { history ->
                _state.update { it.copy(searchHistory = history) }
            }
        }
        viewModelScope.launch { playHistoryStore.load() }
        loadHome()
    }

    /** 换曲时记一条播放历史（没有标题的不记） */
    internal fun recordPlayHistory(ps: PlayerState) {
        // With no current track nothing is recorded. The mediaId is marked as seen before the
        // title check, so a track is considered at most once while it stays current.
        val mediaId = ps.currentMediaId ?: return
        if (mediaId == lastHistoryMediaId) return
        lastHistoryMediaId = mediaId
        val title = ps.title ?: ""
        if (title.isBlank()) return
        // The Song is built from the player snapshot with no aid and durationMs converted to whole
        // seconds, e.g. 215400 becomes 215.
        viewModelScope.launch {
            playHistoryStore.record(
                Song(mediaId, null, 0L, title, ps.artist ?: "", ps.artworkUri, ps.durationMs / 1000)
            )
        }
    }

    /** 换曲且有标题时拉歌词；结果回来时若已换到别的曲目则丢弃 */
    internal fun loadLyricFor(ps: PlayerState) {
        val mediaId = ps.currentMediaId ?: return
        val title = ps.title
        // The mediaId is marked only once a title is present, so a track whose title arrives in a
        // later emission still gets its lyrics fetched.
        if (title.isNullOrBlank() || mediaId == lastLyricMediaId) return
        lastLyricMediaId = mediaId
        viewModelScope.launch {
            _state.update { it.copy(lyric = LyricUiState.Loading) }
            // The controller's duration is preferred; when it is zero or negative the snapshot's
            // durationMs is used instead, e.g. controller 0 and snapshot 180500 give 180 seconds
            // for the lookup.
            val duration = playerController.duration()
            val durationSec = (if (duration <= 0L) ps.durationMs else duration) / 1000
            val lines = lyricRepository.fetch(mediaId, title, ps.artist ?: "", durationSec)
            // Discards the result if the track changed while fetching, so lyrics from an older
            // track never replace the current one.
            if (lastLyricMediaId == mediaId) {
                _state.update {
                    it.copy(lyric = if (lines.isEmpty()) LyricUiState.None else LyricUiState.Ready(mediaId, lines))
                }
            }
        }
    }

    /**
     * Accepts externally supplied lines only for the track whose lyrics are current and only if
     * there is at least one line; otherwise the call does nothing.
     */
    fun replaceLyric(bvid: String, lines: List<LyricLine>) {
        if (lastLyricMediaId == bvid && lines.isNotEmpty()) {
            _state.update { it.copy(lyric = LyricUiState.Ready(bvid, lines)) }
        }
    }

    /** 整体平移歌词时间轴，累计偏移限制在 ±10 秒 */
    fun adjustLyricOffset(deltaMs: Long) {
        // Does nothing unless lyrics are ready. The offset stored on the state is clamped to the
        // range from -10000 to 10000 ms, and the lines move by what the offset really moved. A
        // line may go below zero, so shifting back restores its time.
        val ready = _state.value.lyric as? LyricUiState.Ready ?: return
        val offset = (ready.offsetMs + deltaMs).coerceIn(-10_000L, 10_000L)
        _state.update {
            val shifted = ready.lines.map { line ->
                line.copy(timeMs = line.timeMs + offset - ready.offsetMs)
            }
            it.copy(lyric = LyricUiState.Ready(ready.mediaId, shifted, offset))
        }
    }

    fun selectHomeSource(source: HomeSource) {
        // Selecting the source that is already shown and already cached is a no-op, so repeated
        // taps do not reset paging flags.
        if (_state.value.homeSource == source && homeCache.containsKey(source)) return
        _state.update {
            // Cached songs are shown at once. When the source has no cache entry, the list is
            // empty, the loading flag is set and loadHome is called below.
            val cached = homeCache[source].orEmpty()
            it.copy(
                homeSource = source,
                homeSongs = cached,
                homeLoading = source !in homeCache,
                homeError = null,
                homeNeedsLogin = false,
                homeHasMore = (source == HomeSource.POPULAR || source == HomeSource.RANKING) &&
                    source in homeCache,
                homeLoadingMore = false,
            )
        }
        if (source !in homeCache) loadHome()
    }

    /**
     * force bypasses the cache check, which lets pull-to-refresh reload a source that is already
     * cached.
     */
    fun loadHome(force: Boolean = false) {
        val source = _state.value.homeSource
        // Reads the source when the call is made, so a later source switch does not change which
        // source this load fills.
        if (!force && source in homeCache) return
        viewModelScope.launch {
            // 加载前重置错误和登录提示
            _state.update { it.copy(homeLoading = true, homeError = null, homeNeedsLogin = false) }
            try {
                val songs = when (source) {
                    HomeSource.RECOMMEND -> repository.getRecommend()
                    HomeSource.POPULAR -> {
                        // A fresh first page restarts paging, so the next loadMoreHome asks for
                        // page 2.
                        popularPage = 1
                        repository.getPopular(1).items
                    }
                    HomeSource.RANKING -> {
                        rankPage = 1
                        repository.getRanking()
                    }
                    HomeSource.MUSIC_RANK -> repository.getMusicRanking()
                    HomeSource.HISTORY -> repository.getHistory()
                }
                // Duplicates by bvid are removed before caching, and hasMore is true only for the
                // two pageable sources when the first page is not empty.
                val distinct = songs.distinctBy { it.bvid }
                homeCache[source] = distinct
                // Cached for its source either way, but shown only while that source is selected.
                if (_state.value.homeSource != source) return@launch
                _state.update {
                    it.copy(
                        homeSongs = distinct,
                        homeLoading = false,
                        homeHasMore = (source == HomeSource.POPULAR || source == HomeSource.RANKING) &&
                            distinct.isNotEmpty(),
                    )
                }
            } catch (e: NotLoggedInException) {
                // A login failure is shown as a login prompt rather than an error and leaves the
                // source uncached, so selecting it again retries.
                if (_state.value.homeSource != source) return@launch
                _state.update { it.copy(homeSongs = emptyList(), homeLoading = false, homeNeedsLogin = true) }
            } catch (e: Exception) {
                // Any other failure shows the message, or a generic text when it has none; nothing
                // is cached, so the next selection loads again.
                if (_state.value.homeSource != source) return@launch
                _state.update {
                    it.copy(
                        homeSongs = emptyList(),
                        homeLoading = false,
                        homeError = e.message ?: "加载失败",
                    )
                }
            }
        }
    }

    fun loadMoreHome() {
        val snapshot = _state.value
        val canMore = snapshot.homeSource == HomeSource.POPULAR ||
            snapshot.homeSource == HomeSource.RANKING
        // Guards against double paging: it returns while a first load or another page load is
        // running, when there are no more pages, or for sources without paging.
        if (!canMore || !snapshot.homeHasMore || snapshot.homeLoadingMore || snapshot.homeLoading) return
        viewModelScope.launch {
            _state.update { it.copy(homeLoadingMore = true) }
            try {
                if (snapshot.homeSource == HomeSource.RANKING) {
                    val nextPage = rankPage + 1
                    val more = repository.getRankingPage(nextPage)
                    // A page for a source that is no longer shown is dropped; paging stays where it was.
                    if (_state.value.homeSource != snapshot.homeSource) return@launch
                    val current = _state.value.homeSongs   // 用最新值去重
                    // Ranking pages overlap, so merged size decides hasMore: 100 shown plus a page
                    // of 20 that are all duplicates keeps 100 items, sets hasMore to false and
                    // stops paging.
                    val merged = (current + more).distinctBy { it.bvid }
                    // The page counter and cache are advanced only after a successful fetch, so a
                    // failed page is asked for again next time.
                    rankPage += 1
                    homeCache[HomeSource.RANKING] = merged
                    _state.update {
                        it.copy(
                            homeSongs = merged,
                            homeHasMore = merged.size > current.size, // 没增量就当没更多了
                            homeLoadingMore = false,
                        )
                    }
                } else {
                    val nextPage = popularPage + 1
                    val more = repository.getPopular(nextPage)
                    if (_state.value.homeSource != snapshot.homeSource) return@launch
                    // The popular feed reports hasMore itself, so its flag comes from the response
                    // rather than from the size of the merged list.
                    val merged = (_state.value.homeSongs + more.items).distinctBy { it.bvid }
                    popularPage += 1
                    homeCache[HomeSource.POPULAR] = merged
                    _state.update {
                        it.copy(
                            homeSongs = merged,
                            homeHasMore = more.hasMore,
                            homeLoadingMore = false,
                        )
                    }
                }
            } catch (e: Exception) {
                // On failure only the busy flag is cleared; hasMore and the page counter stay as
                // they were, so scrolling again retries the same page.
                if (_state.value.homeSource != snapshot.homeSource) return@launch
                _state.update { current -> current.copy(homeLoadingMore = false) }
            }
        }
    }

    /**
     * 在首页列表定位"当前正在播放"的歌，返回它在首页列表里的下标。
     * 没找到就继续往下翻页（有 hasMore 才翻）直到找到或到底；
     * 找不到返回 null。最多再拉 maxExtraPages 页。
     */
    suspend fun locateInHome(maxExtraPages: Int = 3): Int? {
        // Only the home list currently held in state is searched, whichever source it comes from.
        val mediaId = _state.value.player.currentMediaId ?: return null
        fun find(): Int = _state.value.homeSongs.indexOfFirst { it.mediaId == mediaId }
        var idx = find()
        var pages = 0
        while (idx < 0 && pages < maxExtraPages) {
            val before = _state.value.homeSongs.size
            if (!_state.value.homeHasMore) break
            // loadMoreHome returns immediately without loading when paging is already running, so
            // the wait below covers a load that was started elsewhere.
            loadMoreHome()
            // Polls every 50 ms until the list has grown and paging has finished, giving up after
            // 8 seconds; a timed-out page still counts toward maxExtraPages.
            withTimeoutOrNull(8_000) {
                while (_state.value.homeLoadingMore || _state.value.homeSongs.size == before) {
                    delay(50)
                }
            }
            pages++
            idx = find()
        }
        // With the default of 3, at most three extra pages are requested before giving up with
        // null.
        return if (idx >= 0) idx else null
    }

    fun onQueryChange(query: String) {
        // Clearing the box drops any result or error back to Idle, while typing keeps the old
        // results until search runs.
        _state.update { current ->
            if (query.isBlank()) {
                current.copy(
                    query = query,
                    search = SearchUiState.Idle,
                )
            } else {
                current.copy(query = query)
            }
        }
        // The trimmed text feeds the debounced suggestion flow.
        suggestQuery.value = query.trim()
    }

    fun search() {
        val query = _state.value.query.trim()
        // A blank query cancels any running search and shows Idle instead of sending a request.
        if (query.isEmpty()) {
            searchJob?.cancel()
            _state.update { it.copy(search = SearchUiState.Idle) }
            return
        }
        searchJob?.cancel()
        suggestQuery.value = ""                  // 收起提示词
        // Each call takes a new generation number; a coroutine checks it before writing, so when
        // searches 1 and 2 overlap, a late reply to search 1 is dropped.
        val gen = ++searchGeneration
        // 若当前已在结果态，保留列表展示刷新状态，避免整屏闪到 loading
        val previous = _state.value.search as? SearchUiState.Result
        // Loading keeps the previous Result, if there was one, so the list stays visible while it
        // refreshes.
        _state.update { it.copy(search = SearchUiState.Loading(previous)) }
        searchJob = viewModelScope.launch {
            try {
                // A query that resolves directly to one song skips the keyword search and shows
                // that one song with paging off.
                val direct = repository.resolveDirect(query)
                if (direct != null) {
                    searchHistoryStore.add(query)
                    // The term is saved to history before the stale check, so a search that was
                    // overtaken is still remembered.
                    if (isStaleSearch(gen, query)) return@launch
                    _state.update {
                        it.copy(search = SearchUiState.Result(listOf(direct), query, hasMore = false))
                    }
                    return@launch
                }
                // Only page 1 is fetched here; loadMoreSearch fetches the following pages.
                val page = repository.search(query, 1)
                searchHistoryStore.add(query)
                if (isStaleSearch(gen, query)) return@launch
                _state.update {
                    it.copy(search = SearchUiState.Result(page.items, query, page = 1, hasMore = page.hasMore))
                }
            } catch (e: Exception) {
                // An error is shown only if this search is still the current one and the box still
                // holds the same text.
                if (isStaleSearch(gen, query)) return@launch
                _state.update { it.copy(search = SearchUiState.Error(e.message ?: "请求失败")) }
            }
        }
    }

    /** 搜索结果是否已被更新鲜的搜索覆盖（防慢请求把旧词结果刷回去） */
    private fun isStaleSearch(gen: Int, query: String): Boolean =
        gen != searchGeneration || _state.value.query.trim() != query

    fun loadMoreSearch() {
        // Paging needs a Result with more pages, no page load running and a keyword; otherwise the
        // call returns.
        val current = _state.value.search as? SearchUiState.Result ?: return
        if (!current.hasMore || current.loadingMore) return
        // 没有关键词就不翻页
        if (current.keyword.isEmpty()) return
        // A newer search takes a new generation, and this page's reply is then dropped.
        val gen = searchGeneration
        viewModelScope.launch {
            // Works from the Result captured at the start, so the merged list and page number are
            // computed from that snapshot.
            _state.update { it.copy(search = current.copy(loadingMore = true)) }
            try {
                val page = repository.search(current.keyword, page = current.page + 1)
                if (gen != searchGeneration) return@launch
                // Overlapping pages are deduplicated by bvid; e.g. 20 shown plus 20 fetched with 3
                // repeats leaves 37.
                val merged = (current.songs + page.items).distinctBy { it.bvid }
                _state.update {
                    it.copy(search = current.copy(songs = merged, page = current.page + 1, hasMore = page.hasMore, loadingMore = false))
                }
            } catch (e: Exception) {
                // On failure only the loading flag is cleared, so the same page can be asked for
                // again.
                if (gen != searchGeneration) return@launch
                _state.update { st -> st.copy(search = current.copy(loadingMore = false)) }
            }
        }
    }

    fun removeHistory(term: String) {
        viewModelScope.launch { searchHistoryStore.remove(term) }
    }

    fun clearHistory() {
        viewModelScope.launch { searchHistoryStore.clear() }
    }

    /**
     * Puts the term in the box first, because search reads the query from state.
     */
    fun searchFromHistory(term: String) {
        onQueryChange(term)
        search()
    }

    /** 搜索框里正在输入的词，静止 250ms 后才请求推荐;空词直接给空列表 */
    private val suggestQuery = MutableStateFlow("")
    /**
     * debounce waits until typing has paused for 250 ms; mapLatest cancels a suggestion request
     * that is still running when newer text arrives; a failure becomes an empty list. Upstream
     * stays active 5 seconds after the last collector leaves.
     */
    val suggests: StateFlow<List<String>> = suggestQuery
        .debounce(250)
        .mapLatest { q ->
            if (q.isEmpty()) emptyList() else runCatching { repository.suggest(q) }.getOrDefault(emptyList())
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** 按需加载热搜词，成功后只加载一次 */
    fun ensureHotKeywords() {
        if (hotKeywordsLoaded) return
        hotKeywordsLoaded = true
        viewModelScope.launch {
            // Any failure is turned into an empty list, which the next line treats as a reason to
            // try again on a later call.
            val kw = runCatching { BiliSongRepository.hotMusicKeywords() }.getOrDefault(emptyList())
            if (kw.isEmpty()) hotKeywordsLoaded = false   // 失败不锁死,下次再试
            else _state.update { it.copy(hotKeywords = kw) }
        }
    }

    // ===== 队列操作 =====

    fun playQueue(songs: List<Song>, startIndex: Int) {
        // Only positive aids are cached, so later favoriting of these songs needs no lookup.
        songs.forEach { s -> if (s.aid > 0) aidCache[s.bvid] = s.aid } // 顺手缓存,收藏不用再 fetchAid
        val items = songs.map { it.toMediaItem() }
        // Playback starts at the chosen song's resume position, or 0 when the index is out of
        // range or no position is set.
        playerController.playQueue(items, startIndex, songs.getOrNull(startIndex)?.resumePositionMs ?: 0L)
    }

    /** 随机播放：开启 shuffle；单曲循环时改为列表循环 */
    fun playQueueShuffled(songs: List<Song>) {
        // Per the mode cycle in cyclePlayMode, 1 is single-track repeat; it is switched to list
        // repeat because shuffling a single repeated track would have no effect.
        if (_state.value.player.repeatMode == Player.REPEAT_MODE_ONE) playerController.setRepeatMode(Player.REPEAT_MODE_ALL)
        playerController.setShuffle(true)
        playQueue(songs, 0)
    }

    /** 当前队列仍以整单播放时的第一首开头，才认为它在播放该歌单 */
    fun playingPlaylistId(player: PlayerState): String? {
        // Returns a key only while the queue still starts with the anchor song; playing something
        // else changes the first item and the badge disappears.
        val key = playingPlaylistKey.value ?: return null
        val anchor = playingPlaylistAnchor ?: return null
        val first = player.queue.firstOrNull() ?: return null
        return if (first.mediaId == anchor) key else null
    }

    /**
     * Both values are written together before playQueue, so a playlist badge never pairs one
     * playlist's key with another's anchor.
     */
    internal fun markPlayingPlaylist(key: String, firstSong: Song) {
        playingPlaylistKey.value = key
        playingPlaylistAnchor = firstSong.mediaId
    }

    fun playFolderPlaylist(folderId: Long) {
        viewModelScope.launch {
            try {
                val page = favoriteRepository.folderContents(folderId, 1)
                if (page.songs.isEmpty()) {
                    _queueNotice.value = "这个歌单还是空的"
                    return@launch
                }
                markPlayingPlaylist("folder:$folderId", page.songs.first())
                playQueue(page.songs, 0)

                // 播放会话没变就继续拉后续页追加到队列，连续失败 3 次放弃
                val session = playerController.session
                // loaded holds every bvid already queued, so items that repeat across pages are
                // filtered out before being appended.
                var loaded = page.songs
                // nextPage is the last page fetched; it is advanced only after a success, so a
                // failed page is asked for again.
                var nextPage = 1
                var hasMore = page.hasMore
                var failStreak = 0
                // Stops appending as soon as the player session changes, so a queue the user has
                // since replaced never receives this playlist's later pages.
                while (hasMore && playerController.session == session) {
                    val next = try {
                        // Three failures in a row end the loop quietly; between attempts it waits
                        // 1.5 s, and any success resets the count.
                        favoriteRepository.folderContents(folderId, nextPage + 1)
                    } catch (e: Exception) {
                        failStreak++
                        if (failStreak >= 3) break
                        delay(1500)
                        continue
                    }
                    failStreak = 0
                    nextPage += 1
                    hasMore = next.hasMore
                    val fresh = next.songs.filter { s -> loaded.none { it.bvid == s.bvid } }
                    if (fresh.isNotEmpty()) {
                        loaded = loaded + fresh
                        playerController.appendSongsToQueue(fresh.map { it.toMediaItem() })
                    }
                }
            } catch (e: Exception) {
                // Failures of the first page and of queue calls land here and are shown as a
                // notice; later page failures are handled by the retry loop instead.
                _queueNotice.value = "歌单播放失败:${e.message}"
            }
        }
    }

    fun playCollectionPlaylist(mid: Long, seasonId: Long) {
        viewModelScope.launch {
            try {
                val page = CollectionRepository.page(mid, seasonId, 1)
                if (page.songs.isEmpty()) {
                    _queueNotice.value = "这个歌单还是空的"
                    return@launch
                }
                // Same first-page-then-append flow as playFolderPlaylist, keyed by both ids so
                // different seasons of one mid are told apart.
                markPlayingPlaylist("mixed:${mid}_${seasonId}", page.songs.first())
                playQueue(page.songs, 0)

                val session = playerController.session
                var loaded = page.songs
                var nextPage = 1
                var hasMore = page.hasMore
                var failStreak = 0
                while (hasMore && playerController.session == session) {
                    val next = try {
                        CollectionRepository.page(mid, seasonId, nextPage + 1)
                    } catch (e: Exception) {
                        failStreak++
                        if (failStreak >= 3) break
                        delay(1500)
                        continue
                    }
                    failStreak = 0
                    nextPage += 1
                    hasMore = next.hasMore
                    val fresh = next.songs.filter { s -> loaded.none { it.bvid == s.bvid } }
                    if (fresh.isNotEmpty()) {
                        loaded = loaded + fresh
                        playerController.appendSongsToQueue(fresh.map { it.toMediaItem() })
                    }
                }
            } catch (e: Exception) {
                _queueNotice.value = "歌单播放失败:${e.message}"
            }
        }
    }

    /** 播本地歌单；空歌单只提示，不动当前播放队列。 */
    fun playLocalPlaylist(playlistId: Long, startIndex: Int = 0) {
        // The playlist is read from the store's current value, and a missing or empty one only
        // posts a notice, leaving the queue unchanged.
        val playlist = localPlaylistStore.playlists.value.firstOrNull { it.id == playlistId }
        if (playlist == null || playlist.tracks.isEmpty()) {
            _queueNotice.value = "这个歌单还是空的"
            return
        }
        // 已下载且文件仍在的曲目改用本地文件播放
        val downloadedByBvid =
            downloadedStore.state.value.associateBy { it.bvid }
        val songs = playlist.tracks.map { entry ->
            val local = downloadedByBvid[entry.bvid]?.let(downloadedStore::fileOf)
                ?.takeIf { it.exists() }
            // A downloaded track plays from its file only if that file still exists; otherwise it
            // falls back to the plain song.
            if (local != null) {
                entry.toSong().copy(audioUrl = Uri.fromFile(local).toString())
            } else {
                entry.toSong()
            }
        }
        // songs is not empty here, since tracks were checked above and map keeps the size.
        markPlayingPlaylist("local:$playlistId", songs.first())
        playQueue(songs, startIndex)
    }

    fun createLocalPlaylist(name: String) {
        viewModelScope.launch { localPlaylistStore.create(name) }
    }

    fun renameLocalPlaylist(id: Long, name: String) {
        viewModelScope.launch { localPlaylistStore.rename(id, name) }
    }

    fun deleteLocalPlaylist(id: Long) {
        viewModelScope.launch { localPlaylistStore.delete(id) }
    }

    fun saveSongToLocalPlaylist(playlistId: Long, song: Song) {
        viewModelScope.launch {
            // The store reports false for a song already in the playlist, and only then is a
            // notice shown.
            val added = localPlaylistStore.addSong(playlistId, song)
            if (!added) {
                _queueNotice.value = "已在歌单里,不重复添加"
            }
        }
    }

    fun removeSongFromLocalPlaylist(playlistId: Long, bvid: String) {
        viewModelScope.launch { localPlaylistStore.removeSong(playlistId, bvid) }
    }

    fun removeSongsFromLocalPlaylist(playlistId: Long, bvids: List<String>) {
        viewModelScope.launch { localPlaylistStore.removeSongs(playlistId, bvids) }
    }

    /** 清掉已消费的取消收藏结果 */
    fun consumeUnfavResult() { _unfavResult.value = null }

    /**
     * 取消收藏:
     * 1) 从所有本地歌单移除该首;
     * 2) 若 B 站侧有收藏 → 把它从所在的收藏夹全部摘掉,再复查一次;
     * 3) 推送提示,并把结果写入 _unfavResult。
     */
    fun unfavoriteEverywhere(bvid: String) {
        viewModelScope.launch {
            var localRemoved = 0
            // 1) 移除本地歌单里所有该 bvid 副本
            localPlaylistStore.playlists.value.forEach { pl ->
                if (pl.tracks.any { it.bvid == bvid }) {
                    // Only playlists that contain the bvid are changed, and each of them counts
                    // once toward the message.
                    localPlaylistStore.removeSong(pl.id, bvid)
                    localRemoved++
                }
            }
            var biliOk = true
            var stillFavorited = false
            try {
                // 2) 问 B 站当前收藏在哪些夹,全部摘掉
                val aid = aidFor(bvid)
                // An aid of zero or less skips the remote part, leaving biliOk true and
                // stillFavorited false.
                if (aid > 0) {
                    val folders = favoriteRepository.checkFavorite(aid)
                    // Folder ids are removed in batches of 50, each batch sent as a
                    // comma-separated list in one modify call.
                    folders.chunked(50).forEach { chunk ->   // 按 50 个一批摘除
                        favoriteRepository.modify(aid, null, chunk.joinToString(","))
                    }
                    // 3) 复查一次
                    stillFavorited = favoriteRepository.checkFavorite(aid).isNotEmpty()
                }
            } catch (e: Exception) {
                // Any exception, including one from aidFor, marks the remote part as failed.
                biliOk = false
                stillFavorited = true
            }
            // The message depends on whether the remote part succeeded and whether any local
            // playlist lost the song; e.g. success with 2 local removals reports both.
            val msg = when {
                biliOk && localRemoved > 0 -> "已取消收藏(含 $localRemoved 个本地歌单)"
                biliOk -> "已取消收藏"
                localRemoved > 0 -> "B 站取消失败,本地歌单已移出"
                else -> "取消收藏失败:网络异常"
            }
            pushNotice(msg)
            // The flag is true only when the remote calls ran without error but the recheck still
            // found the song favorited.
            _unfavResult.value = bvid to (biliOk && stillFavorited)
        }
    }

    fun playNext(song: Song) {
        if (song.aid > 0) aidCache[song.bvid] = song.aid // 顺手缓存 aid
        // 挨着当前曲插下一首
        _queueNotice.value = "已插入下一首播放"
        // The notice is posted first and replaced only if the controller calls back because the
        // song was already in the queue.
        playerController.playNext(song.toMediaItem()) { isCurrent ->
            _queueNotice.value = if (isCurrent) "就是当前这首" else "已在队列,已移到下一首"
        }
    }

    /** 单曲入队；已在队列则提示而不重复添加 */
    fun addToQueue(song: Song) {
        if (song.aid > 0) aidCache[song.bvid] = song.aid
        _queueNotice.value = "已加入队列"
        // The notice is replaced only when the controller reports a duplicate.
        playerController.addToQueue(song.toMediaItem()) {
            _queueNotice.value = "已在队列里,不重复添加"
        }
    }

    /**
     * Seeds the aid cache the same way as the other play actions before handing the item to the
     * controller.
     */
    fun playNow(song: Song) {
        if (song.aid > 0) aidCache[song.bvid] = song.aid // 顺手种上,收藏不用再请求一次
        playerController.playNow(song.toMediaItem())
    }

    /** 取 aid：优先本地缓存，未命中才走接口 */
    suspend fun aidFor(bvid: String): Long = aidCache[bvid]
        ?: favoriteRepository.fetchAid(bvid).also { aidCache[bvid] = it }

    fun setPlaybackSpeed(speed: Float) = playerController.setPlaybackSpeed(speed)

    fun playPause() = playerController.playPause()

    /** 定时停止：minutes<=0 取消；>0 倒计时，每分钟更新 UI 数字，到点暂停播放 */
    fun setSleepTimer(minutes: Int) {
        sleepTimerJob?.cancel()
        sleepTimerJob = null
        // Zero or a negative value turns the timer off and hides the countdown.
        if (minutes <= 0) { _sleepMinutesLeft.value = null; return }
        _sleepMinutesLeft.value = minutes
        sleepTimerJob = viewModelScope.launch {
            var left = minutes
            while (left > 0) {
                // Counts in whole minutes: for 3 the display shows 3, then 2, then 1, then null as
                // the third minute ends, after which playback pauses.
                delay(60_000)
                left -= 1
                _sleepMinutesLeft.value = left.takeIf { it > 0 }
            }
            // Reached only when the countdown runs out; a cancelled job never pauses playback.
            playerController.pause()
            _sleepMinutesLeft.value = null
        }
    }

    /**
     * Goes through setSleepTimer so that cancelling and clearing the display follow a single path.
     */
    fun cancelSleepTimer() = setSleepTimer(0)

    fun next() = playerController.skipToNext()

    fun previous() = playerController.skipToPrevious()

    fun seekTo(ms: Long) = playerController.seekTo(ms)

    /** 重试当前曲目的播放 */
    fun retryPlayback() = playerController.retry()

    fun playAt(index: Int) = playerController.playAt(index)

    /** 从播放历史播放一首 */
    fun playFromHistory(song: Song) = playerController.playFromHistory(song.toMediaItem())

    /**
     * Needs a current track; related songs are found from its mediaId and title.
     */
    fun playRelated() {
        val player = _state.value.player
        val mediaId = player.currentMediaId ?: return
        val title = player.title.orEmpty()
        viewModelScope.launch {
            val recs = try {
                repository.related(mediaId, title)
            } catch (e: Exception) {
                _queueNotice.value = "没拿到猜你喜欢"
                return@launch
            }
            // Results are appended to the end of the queue, not played at once, and their aids are
            // cached for later favoriting.
            recs.forEach { if (it.aid > 0) aidCache[it.bvid] = it.aid }
            playerController.appendSongsToQueue(recs.map { it.toMediaItem() })
        }
    }

    fun cyclePlayMode() {
        val player = _state.value.player
        // 列表循环 → 单曲循环 → 随机(列表循环+shuffle) → 列表循环 → ...
        when {
            // Shuffle is checked first, so shuffle combined with list repeat counts as the shuffle
            // mode and moves on to plain list repeat.
            player.shuffleEnabled -> {
                playerController.setShuffle(false)
                playerController.setRepeatMode(Player.REPEAT_MODE_ALL)
            }
            player.repeatMode == Player.REPEAT_MODE_ALL -> playerController.setRepeatMode(Player.REPEAT_MODE_ONE)
            // Single-track repeat becomes list repeat plus shuffle; any other repeat mode, such as
            // 0, falls through to list repeat.
            player.repeatMode == Player.REPEAT_MODE_ONE -> {
                playerController.setRepeatMode(Player.REPEAT_MODE_ALL)
                playerController.setShuffle(true)
            }
            else -> playerController.setRepeatMode(Player.REPEAT_MODE_ALL)
        }
    }

    /**
     * The callback from the controller reports the new video state to the caller and posts a
     * matching notice.
     */
    fun toggleVideo(onResult: (Boolean) -> Unit = {}) {
        playerController.toggleVideo { on ->
            onResult(on)
            _queueNotice.value = if (on) "MV 画面已开启" else "已切回纯音频"
        }
    }

    /** MV 画面的 Surface 交给播放器；null 表示画面已撤下。 */
    fun setVideoSurface(surface: Surface?) = playerController.setVideoSurface(surface)

    fun clearQueue() = playerController.clearQueue()

    fun consumeDownloadMessage() { _downloadMessage.value = null }

    fun consumeQueueNotice() { _queueNotice.value = null }

    /** 推送一条瞬时提示,复用 queueNotice 管道 */
    fun pushNotice(message: String) { _queueNotice.value = message }

    fun downloadCurrentSong(context: Context) {
        val player = _state.value.player
        val mediaId = player.currentMediaId ?: return
        // The blank title fallback and a duration of 0 when unknown give the download manager a
        // usable Song built from the player snapshot.
        val song = Song(
            mediaId,
            title = player.title.orEmpty().ifBlank { "audio" },
            artist = player.artist.orEmpty(),
            coverUrl = player.artworkUri,
            durationSec = if (player.durationMs > 0L) player.durationMs / 1000 else 0L,
        )
        downloadSong(context, mediaId, song)
    }

    /** 直接下载指定歌曲（不依赖它在队列/播放器里） */
    fun downloadSong(context: Context, song: Song) = downloadSong(context, song.bvid, song)

    /** 批量下载：全部加入下载队列 */
    fun downloadAll(context: Context, songs: List<Song>) {
        // enqueueAll returns how many songs were accepted; 0 gives a nothing-new notice rather
        // than a count.
        val accepted = (context.applicationContext as TalteBexApp).downloadManager.enqueueAll(songs)
        _queueNotice.value = if (accepted > 0) "已加入下载队列 $accepted 首" else "没有可下载的新歌曲"
    }

    /** 按当前队列条目下载 */
    fun downloadFromQueue(context: Context, entries: List<QueueEntry>) =
        downloadAll(context, entries.map {
            // Queue entries carry no aid or duration, so the Song is built from mediaId, title,
            // artist and artwork only.
            Song(it.mediaId, title = it.title, artist = it.artist, coverUrl = it.artworkUri)
        })

    /** 收藏当前队列里的条目:mediaId 本身就是 bvid */
    fun favoriteFromQueue(entries: List<QueueEntry>, folderIds: List<Long>) {
        if (entries.isEmpty() || folderIds.isEmpty()) return
        // Login is checked up front, before any request, so an anonymous user gets a notice
        // instead of one failure per song.
        if (!favoriteRepository.isLoggedIn()) { _queueNotice.value = "收藏需要先登录 B 站账号"; return }
        viewModelScope.launch {
            val songs = entries.map { Song(it.mediaId, title = it.title, artist = it.artist, coverUrl = it.artworkUri) }
            val addIds = folderIds.joinToString(",")
            var done = 0
            songs.forEach { s ->
                try {
                    // Songs are handled one after another; a failure or an aid of zero or less
                    // skips that song and does not count it as done.
                    val aid = aidFor(s.bvid)
                    if (aid > 0) {
                        favoriteRepository.modify(aid, addIds, null)
                        done++
                    }
                } catch (e: Exception) {
                    // 单首失败不影响其余
                }
            }
            // A single song is named by its title, several by the count done; e.g. 3 songs into 2
            // folders report 3 songs and 2 playlists, or 2 songs when one failed.
            val label = if (songs.size == 1) songs[0].title else "$done 首"
            _queueNotice.value = if (done > 0) "已收藏 $label 到 ${folderIds.size} 个歌单" else "收藏失败"
        }
    }

    /** 把选中的歌收藏到指定收藏夹 */
    fun favoriteSongs(songs: List<Song>, folderIds: List<Long>) {
        if (songs.isEmpty() || folderIds.isEmpty()) return
        viewModelScope.launch {
            val addIds = folderIds.joinToString(",")
            var done = 0
            songs.forEach { s ->
                if (s.aid > 0) aidCache[s.bvid] = s.aid
                try {
                    // Unlike favoriteFromQueue, known aids are cached first, so aidFor needs no
                    // request for those songs and login is not checked.
                    val aid = aidFor(s.bvid)
                    if (aid > 0) {
                        favoriteRepository.modify(aid, addIds, null)
                        done++
                    }
                } catch (e: Exception) {
                    // 单首失败不影响其余
                }
            }
            val label = if (songs.size == 1) songs[0].title else "$done 首"
            _queueNotice.value = if (done > 0) "已收藏 $label 到 ${folderIds.size} 个歌单" else "收藏失败"
        }
    }

    /** 批量插到下一首播放，保持原顺序 */
    fun playNextBatch(songs: List<Song>) {
        if (songs.isEmpty()) return
        viewModelScope.launch {
            // Insertion goes in reverse because each playNext puts its item right after the
            // current track: for A, B, C, inserting C, then B, then A leaves A, B, C next in that
            // order.
            songs.forEach { song -> if (song.aid > 0) aidCache[song.bvid] = song.aid }
            // 倒序逐个插到当前曲之后，最终顺序与列表一致
            songs.asReversed().forEach { song ->
                playerController.playNext(song.toMediaItem()) { }
            }
            pushNotice("已插入下一首播放")
        }
    }

    private fun downloadSong(context: Context, bvid: String, song: Song) {
        // The message is posted only when the download manager accepts the song.
        if ((context.applicationContext as TalteBexApp).downloadManager.enqueue(song)) {
            _downloadMessage.value = "已加入下载队列:" + song.title
        }
    }

    fun removeFromQueue(index: Int) {
        // Index-based changes pass straight to the controller, so indexes must match the queue the
        // controller holds.
        playerController.removeAt(index)
    }

    fun moveInQueue(from: Int, to: Int) {
        playerController.moveItem(from, to)
    }

    fun addCurrentToQueue() {
        playerController.appendCurrentToQueue()
    }

    /**
     * Read directly from the controller on each call rather than from the state snapshot.
     */
    fun currentPosition(): Long = playerController.currentPosition()

}
