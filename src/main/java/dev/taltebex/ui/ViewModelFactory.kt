/*
 * Supplies ViewModels to Compose screens, each built by a factory that receives the application
 * object taken from the current context. Each factory is remembered across recompositions, and
 * viewModel() calls it only when the current store holds no instance yet.
 */
package dev.taltebex.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.taltebex.TalteBexApp
import dev.taltebex.ui.library.CollectionContentViewModel
import dev.taltebex.ui.library.FolderContentViewModel
import dev.taltebex.ui.library.LibraryViewModel
import dev.taltebex.ui.login.LoginViewModel

@Composable
fun rememberMainViewModel(): MainViewModel {
    // The cast throws if the application class is not TalteBexApp.
    val app = LocalContext.current.applicationContext as TalteBexApp
    val factory = remember(app) { MainViewModelFactory(app) }
    // With no key, one MainViewModel is shared by everything using the same store owner.
    return viewModel(factory = factory)
}

@Composable
fun rememberLoginViewModel(): LoginViewModel {
    val app = LocalContext.current.applicationContext as TalteBexApp
    val factory = remember(app) { LoginViewModelFactory(app) }
    return viewModel(factory = factory)
}

@Composable
fun rememberLibraryViewModel(): LibraryViewModel {
    val app = LocalContext.current.applicationContext as TalteBexApp
    val factory = remember(app) { LibraryViewModelFactory(app) }
    return viewModel(factory = factory)
}

@Composable
fun rememberFolderContentViewModel(folderId: Long): FolderContentViewModel {
    val app = LocalContext.current.applicationContext as TalteBexApp
    // folderId is a remember key, so a different folder gets a new factory carrying the new id
    // instead of reusing the old one.
    val factory = remember(app, folderId) { FolderContentViewModelFactory(app, folderId) }
    // Keyed per folder so each folder gets its own ViewModel instance
    return viewModel(key = "folder-$folderId", factory = factory)
}

@Composable
fun rememberCollectionContentViewModel(mid: Long, seasonId: Long): CollectionContentViewModel {
    val app = LocalContext.current.applicationContext as TalteBexApp
    // Both ids are keys, so changing either one builds a new factory.
    val factory = remember(app, mid, seasonId) { CollectionContentViewModelFactory(app, mid, seasonId) }
    // Keyed per collection so each collection gets its own ViewModel instance
    return viewModel(key = "collection-$mid-$seasonId", factory = factory)
}
