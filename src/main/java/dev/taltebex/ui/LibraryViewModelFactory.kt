/*
 * Builds the library view model from the application's favorite repository and collection store,
 * plus CollectionRepository, which is passed directly by name instead of being read from the
 * application.
 */
package dev.taltebex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import dev.taltebex.TalteBexApp
import dev.taltebex.data.CollectionRepository
import dev.taltebex.ui.library.LibraryViewModel
import kotlin.reflect.KClass

internal class LibraryViewModelFactory(
    private val app: TalteBexApp,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T =
        LibraryViewModel(app.favoriteRepository, CollectionRepository, app.collectionStore) as T
}
