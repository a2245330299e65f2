/*
 * Invoking this no-argument action only writes the bound collection into the pending-unsubscribe
 * state, replacing any collection already held there.
 */
package dev.taltebex.ui.library

import androidx.compose.runtime.MutableState

import dev.taltebex.data.SavedCollection

/** 取消订阅的 0 参动作（绑定 collection + pendingUnsub state，点击时置入）。 */
class UnsubscribeAction(
    private val collection: SavedCollection,
    private val pendingUnsub: MutableState<SavedCollection?>,
) : () -> Unit {
    override fun invoke() { pendingUnsub.value = collection }
}
