/*
 * Provides a ViewModelProvider factory that builds MainViewModel from the dependencies held by the
 * TalteBexApp instance.
 */
package dev.taltebex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dev.taltebex.TalteBexApp

/** 手动构造 [MainViewModel] 的依赖。 */
internal class MainViewModelFactory(private val app: TalteBexApp) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A MainViewModel is returned whatever modelClass is asked for, so the unchecked cast fits
        // only requests for MainViewModel.
        return MainViewModel(
            songRepository = app.songRepository,
            playerController = app.playerController,
            favoriteRepository = app.favoriteRepository,
            searchHistoryStore = app.searchHistoryStore,
            playHistoryStore = app.playHistoryStore,
            localPlaylistStore = app.localPlaylistStore,
            downloadedStore = app.downloadedStore,
        ) as T
    }
}
