/*
 * Sends one add or remove of the item to a remote favorite folder, and changes no state on
 * success.
 */
package dev.taltebex.ui.library

import androidx.compose.runtime.MutableState
import dev.taltebex.data.FavoriteRepository

// Remembers the folder id in failedIds when the remote update fails.
internal suspend fun updateFolderMembership(
    isChecked: Boolean,
    favRepo: FavoriteRepository,
    folder: FavoriteRepository.Folder,
    aid: MutableState<Long>,
    failedIds: MutableState<Set<Long>>,
) {
    runCatching {
        // isChecked is the state before the toggle, so a checked folder has the item removed and
        // an unchecked one has it added.
        if (isChecked) favRepo.modify(aid.value, delIds = folder.id.toString())
        else favRepo.modify(aid.value, addIds = folder.id.toString())
    }.onFailure { failedIds.value += folder.id }
}
