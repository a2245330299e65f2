/*
 * Flips a folder's local checked state at once, then launches the remote update in the given
 * scope, so the UI shows the toggle before the call finishes.
 */
package dev.taltebex.ui.library

import androidx.compose.runtime.MutableState
import dev.taltebex.data.FavoriteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun toggleFolderChecked(
    isChecked: Boolean,
    folder: FavoriteRepository.Folder,
    scope: CoroutineScope,
    checked: MutableState<Set<Long>>,
    favRepo: FavoriteRepository,
    aid: MutableState<Long>,
    failedIds: MutableState<Set<Long>>,
) {
    // isChecked is the state before the tap: a checked folder leaves the set, an unchecked one
    // joins it.
    checked.value = if (isChecked) checked.value - folder.id else checked.value + folder.id
    scope.launch {
        updateFolderMembership(isChecked, favRepo, folder, aid, failedIds)
    }
}
