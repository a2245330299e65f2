/*
 * Builds a CollectionContentViewModel for one mid and seasonId, taking the player controller,
 * favorite repository and collection store from the app.
 */
package dev.taltebex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

import dev.taltebex.TalteBexApp
import dev.taltebex.data.CollectionRepository
import dev.taltebex.ui.library.CollectionContentViewModel
import kotlin.reflect.KClass

internal class CollectionContentViewModelFactory(
    private val app: TalteBexApp, private val mid: Long, private val seasonId: Long,
) : ViewModelProvider.Factory {
    /**
     * modelClass is never checked, so the cast assumes callers request CollectionContentViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T = CollectionContentViewModel(
        CollectionRepository, mid, seasonId, app.playerController, app.favoriteRepository, app.collectionStore,
    ) as T
}
