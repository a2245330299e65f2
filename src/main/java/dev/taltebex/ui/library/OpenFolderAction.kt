/*
 * Binds one folder to its open callback, so invoking this no-argument function opens exactly that
 * folder.
 */
package dev.taltebex.ui.library

import dev.taltebex.data.FavoriteRepository

/** 打开文件夹的 0 参动作（绑定 onOpenFolder + folder，点击时打开绑定的文件夹）。 */
class OpenFolderAction(
    private val onOpenFolder: (FavoriteRepository.Folder) -> Unit,
    private val folder: FavoriteRepository.Folder,
) : () -> Unit {
    override fun invoke() = onOpenFolder(folder)
}
