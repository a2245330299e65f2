/*
 * Creates a favorite folder from the trimmed title and records any failure message; the title
 * reset, dialog hiding and reloadTick bump run whether or not creation failed.
 */
package dev.taltebex.ui.library

import androidx.compose.runtime.MutableState
import dev.taltebex.data.FavoriteRepository

private suspend fun createFolderAndRefresh(
    favRepo: FavoriteRepository,
    newTitle: MutableState<String>,
    error: MutableState<String>,
    showCreate: MutableState<Boolean>,
    reloadTick: MutableState<Int>,
) {
    runCatching { favRepo.createFolder(newTitle.value.trim(), "", false) }
        .onFailure { error.value = "创建失败:" + it.message }
    newTitle.value = ""
    showCreate.value = false
    reloadTick.value = reloadTick.value + 1
}
