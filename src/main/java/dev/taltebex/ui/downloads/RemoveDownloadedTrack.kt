/*
 * Removes one track by its bvid and sets a notice whose text depends on whether the store reported
 * a removal.
 */
package dev.taltebex.ui.downloads

import androidx.compose.runtime.MutableState
import dev.taltebex.TalteBexApp
import dev.taltebex.data.DownloadedTrack

suspend fun removeDownloadedTrack(app: TalteBexApp, target: DownloadedTrack, deleteNotice: MutableState<String?>) {
    val removed = app.downloadedStore.remove(target.bvid)
    deleteNotice.value = if (removed) "已删除" else "文件已不存在,记录已清理"
}
