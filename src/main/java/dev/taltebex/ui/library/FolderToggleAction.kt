/*
 * Binds one folder row's tick state and holders to toggleFolderChecked, so the row's click flips
 * exactly that folder.
 */
package dev.taltebex.ui.library

import androidx.compose.runtime.MutableState
import dev.taltebex.data.FavoriteRepository
import kotlinx.coroutines.CoroutineScope

class FolderToggleAction(
    private val isChecked: Boolean,
    private val folder: FavoriteRepository.Folder,
    private val scope: CoroutineScope,
    private val checked: MutableState<Set<Long>>,
    private val favRepo: FavoriteRepository,
    private val aid: MutableState<Long>,
    private val failedIds: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() = toggleFolderChecked(isChecked, folder, scope, checked, favRepo, aid, failedIds)
}
