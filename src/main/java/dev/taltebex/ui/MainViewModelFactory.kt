/*
 * Provides a ViewModelProvider factory that builds MainViewModel from the dependencies held by the
 * TalteBexApp instance.
 */
package dev.taltebex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import dev.taltebex.TalteBexApp
import kotlin.reflect.KClass

/** 手动构造 [MainViewModel] 的依赖。 */
internal class MainViewModelFactory(private val app: TalteBexApp) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        // A MainViewModel is returned whatever modelClass is asked for, so the unchecked cast fits
        // only requests for MainViewModel.
        return MainViewModel(
            repository = app.songRepository,
            playerController = app.playerController,
            favoriteRepository = app.favoriteRepository,
            searchHistoryStore = app.searchHistoryStore,
            playHistoryStore = app.playHistoryStore,
            localPlaylistStore = app.localPlaylistStore,
            downloadedStore = app.downloadedStore,
        ) as T
    }
}
