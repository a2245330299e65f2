/*
 * Binds one saved collection to its open callback; calling the resulting no-argument function
 * opens exactly that collection.
 */
package dev.taltebex.ui.library

import dev.taltebex.data.SavedCollection

/** 打开收藏集的 0 参动作（绑定 onOpenCollection + collection，点击时打开绑定的收藏集）。 */
class OpenCollectionAction(
    private val onOpenCollection: (SavedCollection) -> Unit,
    private val collection: SavedCollection,
) : () -> Unit {
    override fun invoke() = onOpenCollection(collection)
}
