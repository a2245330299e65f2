/*
 * Holds the library tab's screen state in one StateFlow that callers observe through state.
 * Folder, subscription and followed-season lists come from FavoriteRepository through refresh,
 * while saved collections are mirrored from CollectionStore by a collector started in init. Folder
 * create and delete, and collection unsubscribe, all end by calling refresh so the lists are
 * reloaded. addCollection is a suspend function that parses input with CollectionRepository,
 * fetches a one-item page for display metadata, then stores a snapshot.
 */
package dev.taltebex.ui.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.taltebex.data.CollectionRepository
import dev.taltebex.data.CollectionStore
import dev.taltebex.data.FavoriteRepository
import dev.taltebex.data.SavedCollection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 收藏 tab 状态。走 [FavoriteRepository] 加载/创建/删除收藏夹,并管理本地合集收藏 + 错误回显。
 */
class LibraryViewModel(
    val favRepo: FavoriteRepository,
    private val collectionRepo: CollectionRepository,
    private val collectionStore: CollectionStore,
) : ViewModel() {
    /**
     * Immutable snapshot that is always replaced through copy inside update, so each coroutine
     * changes only the fields it owns.
     */
    data class UiState(
        val folders: List<FavoriteRepository.Folder> = emptyList(),
        val subscribed: List<FavoriteRepository.Folder> = emptyList(),
        val loading: Boolean = true,
        val error: String? = null,
        /** 已本地收藏的合集快照(CollectionStore)。 */
        val collections: List<SavedCollection> = emptyList(),
        /** B 站云端"我订阅的合集"—— 与本地收藏合集对称。 */
        val followedSeasons: List<SavedCollection> = emptyList(),
        val addingCollection: Boolean = false,
        val collectionError: String? = null,
        /** 新建/删除收藏夹的失败信息(成功时清空)。 */
        val actionError: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** refresh 是否已执行完至少一次(无论成败)。 */
    private var loadedOnce = false

    /**
     * The refresh call and both coroutines run in viewModelScope; the collector is launched before
     * load, so the list that load produces is seen by it.
     */
    init {
        refresh()
        // 订阅持久化的合集列表
        viewModelScope.launch {
            collectionStore.state.collect { list ->
                _state.update { it.copy(collections = list) }
            }
        }
        // 后台加载持久化的合集
        viewModelScope.launch { collectionStore.load() }
    }

    /** 仅在之前已加载过一次时才重新拉取收藏夹。 */
    fun refreshIfLoaded() {
        // Before the first refresh has finished this does nothing, so an early caller cannot start
        // a second, overlapping load.
        if (loadedOnce) refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Clears the earlier load error and actionError at the start of every reload.
            _state.update { it.copy(loading = true, error = null, actionError = null) }
            try {
                val folders = favRepo.myFolders()
                // A failure here becomes an empty list, while a failure in myFolders above skips
                // to the catch and leaves the previous lists in place.
                val subscribed = runCatching { favRepo.subscribedFolders() }.getOrDefault(emptyList())
                // 云端"我订阅的合集专辑",非致命:失败仅置空,不影响 mine/subscribed
                val followedSeasons = runCatching { favRepo.followedSeasons() }
                    .getOrDefault(emptyList()).map {
                        SavedCollection(it.mid, it.seasonId, it.title, it.cover, it.total)
                    }
                _state.update {
                    it.copy(loading = false, folders = folders, subscribed = subscribed,
                        followedSeasons = followedSeasons)
                }
            } catch (e: Exception) {
                // Falls back to the fixed message when the exception has no message.
                _state.update { it.copy(loading = false, error = e.message ?: "加载失败(需登录)") }
            }
            // Set after success and after failure alike, so refreshIfLoaded is active once any
            // load has ended.
            loadedOnce = true
        }
    }

    fun createFolder(title: String, intro: String, isPrivate: Boolean) {
        viewModelScope.launch {
            try {
                favRepo.createFolder(title, intro, isPrivate)
                _state.update { it.copy(actionError = null) }
            } catch (e: Exception) {
                _state.update { it.copy(actionError = "创建收藏夹失败:${e.message}") }
                // The refresh below would clear the message at once, and nothing was created.
                return@launch
            }
            // Runs only after creation succeeded.
            refresh()
        }
    }

    fun deleteFolder(folderId: Long) {
        viewModelScope.launch {
            try {
                favRepo.deleteFolder(folderId)
                _state.update { it.copy(actionError = null) }
                // Reached only when the delete call returned normally; a failed delete leaves the
                // lists untouched.
                refresh()
            } catch (e: Exception) {
                _state.update { it.copy(actionError = "删除失败:${e.message}") }
            }
        }
    }

    // ===================== 合集/播单 =====================
    // 本地只存 (mid, seasonId) + 拉一次的展示快照。

    /** 解析并收藏一个合集链接/id。失败原因写进 [LibraryViewModel.UiState.collectionError]。返回是否成功。 */
    suspend fun addCollection(text: String): Boolean {
        // A thrown exception and a null result are reported separately: the exception's own
        // message is shown, and null gets the format hint below.
        val parsed = try {
            collectionRepo.parse(text)
        } catch (e: Exception) {
            _state.update { it.copy(collectionError = e.message) }
            return false
        }
        if (parsed == null) {
            _state.update {
                it.copy(collectionError = "没识别出合集链接,请粘贴 space.bilibili.com/…/lists/… 形式的链接")
            }
            return false
        }
        val (mid, seasonId) = parsed
        _state.update { it.copy(addingCollection = true, collectionError = null) }
        return try {
            // 取第 1 页 1 条,顺带拿到合集标题/封面/总曲数作展示快照
            val page = collectionRepo.page(mid, seasonId, 1, 1)
            // A missing meta is thrown so that the catch below resets addingCollection and reports
            // the message.
            val meta = page.meta ?: throw Exception("合集不存在或已删除")
            collectionStore.add(SavedCollection(mid, seasonId, meta.title, meta.cover, meta.total))
            _state.update { it.copy(addingCollection = false) }
            true
        } catch (e: Exception) {
            _state.update { it.copy(addingCollection = false, collectionError = e.message ?: "添加失败") }
            false
        }
    }

    /**
     * 取消收藏合集:云端取消订阅 + 删本地快照。
     * 本地快照删除不依赖云端成功,避免网络失败导致永远清不掉。
     */
    fun unsubscribeCollection(collection: SavedCollection) {
        viewModelScope.launch {
            // Failures are discarded, so the local removal and the refresh below still run.
            runCatching { favRepo.unfavSeason(collection.seasonId) }
            collectionStore.remove(collection.mid, collection.seasonId)
            refresh()
        }
    }

    /**
     * Clears only collectionError; the other error fields are left as they are.
     */
    fun clearCollectionError() = _state.update { it.copy(collectionError = null) }
}
