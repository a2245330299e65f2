/*
 * Builds a folder-content view model bound to one folder id, taking the favorite repository and
 * the player controller from the application object.
 */
package dev.taltebex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import dev.taltebex.TalteBexApp
import dev.taltebex.ui.library.FolderContentViewModel
import kotlin.reflect.KClass

internal class FolderContentViewModelFactory(
    private val app: TalteBexApp,
    private val folderId: Long,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T =
        FolderContentViewModel(app.favoriteRepository, folderId, app.playerController) as T
}
