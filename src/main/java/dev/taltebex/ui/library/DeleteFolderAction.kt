/*
 * Invoking this no-argument action only writes the bound folder into the pending-delete state,
 * replacing any folder already held there.
 */
package dev.taltebex.ui.library

import androidx.compose.runtime.MutableState

import dev.taltebex.data.FavoriteRepository

/** 删除文件夹的 0 参动作（绑定 folder + pendingDelete state，点击时置入）。 */
class DeleteFolderAction(
    private val folder: FavoriteRepository.Folder,
    private val pendingDelete: MutableState<FavoriteRepository.Folder?>,
) : () -> Unit {
    override fun invoke() { pendingDelete.value = folder }
}
