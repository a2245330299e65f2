/*
 * Removes each target from the downloaded store, then on the main thread posts the success count
 * and clears the selection.
 */
package dev.taltebex.ui.downloads

import androidx.compose.runtime.MutableState
import dev.taltebex.TalteBexApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteTracks(
    targets: List<String>,
    app: TalteBexApp,
    deleteNotice: MutableState<String?>,
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
) {
    var ok = 0
    // Only true results increment ok: for example, three targets with one already gone gives 2.
    for (b in targets) { if (app.downloadedStore.remove(b)) ok++ }
    withContext(Dispatchers.Main) {
        deleteNotice.value = "已删除 $ok 首"
        selecting.value = false
        selected.value = emptySet()
    }
}
