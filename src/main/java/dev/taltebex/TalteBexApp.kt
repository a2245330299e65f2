/*
 * Builds the app-wide stores, the player and the repositories once in onCreate and exposes them as
 * properties. Background coroutines then load each store from disk. One of them keeps BiliHttp's
 * cookie and VIP flag in step with the login state, and another pushes the playback speed setting
 * into the player. The class also gives Coil its single image loader, which has an on-disk cache.
 */
package dev.taltebex

import android.app.Application
import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.disk.DiskCache
import dev.taltebex.data.BiliHttp
import dev.taltebex.data.BiliSongRepository
import dev.taltebex.data.CollectionStore
import dev.taltebex.data.DownloadManager
import dev.taltebex.data.DownloadedStore
import dev.taltebex.data.FavoriteRepository
import dev.taltebex.data.LocalPlaylistStore
import dev.taltebex.data.PlayHistoryStore
import dev.taltebex.data.SearchHistoryStore
import dev.taltebex.data.auth.AuthStore
import dev.taltebex.data.auth.QrLogin
import dev.taltebex.player.PlayerController
import dev.taltebex.ui.settings.SettingsStore
import dev.taltebex.ui.theme.ThemeStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okio.Path.Companion.toOkioPath

/**
 * Coil calls newImageLoader through SingletonImageLoader.Factory to build its one shared loader.
 */
open class TalteBexApp : Application(), SingletonImageLoader.Factory {
    // Application 级别唯一的 PlayerController
    lateinit var playerController: PlayerController
        private set

    /**
     * All of these lateinit properties are assigned only in onCreate, so reading one before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var authStore: AuthStore
        private set

    lateinit var favoriteRepository: FavoriteRepository
        private set

    lateinit var searchHistoryStore: SearchHistoryStore
        private set

    lateinit var collectionStore: CollectionStore
        private set

    lateinit var downloadedStore: DownloadedStore
        private set

    lateinit var downloadManager: DownloadManager
        private set

    lateinit var playHistoryStore: PlayHistoryStore
        private set

    lateinit var localPlaylistStore: LocalPlaylistStore
        private set

    lateinit var themeStore: ThemeStore
        private set

    lateinit var settingsStore: SettingsStore
        private set

    /** App 级协程作用域，用于启动异步初始化。 */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * BiliSongRepository is an object, so this property points at that one shared instance.
     */
    val songRepository: BiliSongRepository = BiliSongRepository

    override fun onCreate() {
        super.onCreate()
        playerController = PlayerController(this)
        authStore = AuthStore(this)
        // FavoriteRepository takes authStore, so authStore must be assigned on the line above
        // first.
        favoriteRepository = FavoriteRepository(authStore)
        searchHistoryStore = SearchHistoryStore(this)
        collectionStore = CollectionStore(this)
        downloadedStore = DownloadedStore(this)
        downloadManager = DownloadManager(this)
        playHistoryStore = PlayHistoryStore(this)
        localPlaylistStore = LocalPlaylistStore(this)
        themeStore = ThemeStore(this)
        // SettingsStore is an object, and apply runs init on it and then returns that same object.
        settingsStore = SettingsStore.apply { init(this@TalteBexApp) }

        // This runs on Dispatchers.Default, and SupervisorJob keeps this launch's failure from
        // cancelling the other launches.
        appScope.launch {
            authStore.load()
            // These are applied right after load, before the profile fetch, because the collect
            // below only starts once that fetch returns.
            BiliHttp.authCookie = authStore.state.value.cookieHeader()
            BiliHttp.vipAccount = authStore.state.value.isVip
            // 已登录：启动时刷新一次账号资料，失败不影响启动
            if (authStore.state.value.isLoggedIn) {
                // runCatching swallows any exception from the fetch, and results that aren't Ok
                // are ignored.
                runCatching {
                    val res = QrLogin.fetchProfileResult()
                    if (res is QrLogin.ProfileResult.Ok) {
                        authStore.saveProfile(res.profile.uname, res.profile.face, res.profile.vipLabel, res.profile.level, res.profile.coin)
                    }
                }
            }
            // 登录状态变化时同步 BiliHttp.authCookie + vipAccount
            authStore.state.collect {
                // Each new auth state, including the login, logout and saveProfile updates,
                // rewrites both BiliHttp fields.
                BiliHttp.authCookie = it.cookieHeader()
                BiliHttp.vipAccount = it.isVip
            }
        }
        // Each load runs in its own coroutine, so the loads run concurrently and in no fixed
        // order, and readers may see a store before it has loaded.
        appScope.launch { collectionStore.load() }
        appScope.launch { downloadedStore.load() }
        appScope.launch { localPlaylistStore.load() }
        appScope.launch { themeStore.load() }
        appScope.launch { settingsStore.load() }
        // 设置变化时应用到播放器
        appScope.launch(Dispatchers.Main) {
            // Collected on Main, and every settings emission re-applies the speed even when only
            // another field changed.
            settingsStore.state.collect { s ->
                playerController.setPlaybackSpeed(s.playbackSpeed)
            }
        }
    }

    // 图片磁盘缓存
    override fun newImageLoader(context: Context): ImageLoader {
        // The loader is built from the Application itself rather than the passed context.
        return ImageLoader.Builder(this)
            .diskCache {
                // The cache sits under cacheDir and is capped at 2% of the disk space.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache").toOkioPath())
                    .maxSizePercent(0.02)
                    .build()
            }
            .build()
    }
}
