/*
 * Turns each subscribed collection into a PlaylistRow. A row counts as current when playingId
 * equals "mixed:" plus its mid, "_" and seasonId, and its only action, unsubscribe, just stores the
 * collection in pendingUnsub for whoever observes that state.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.taltebex.data.SavedCollection
import dev.taltebex.player.PlayerState

/** 订阅合集行，菜单只有“取消订阅”。 */
internal fun LazyListScope.collectionRows(
    collections: List<SavedCollection>,
    playingId: String?,
    player: PlayerState,
    onOpenCollection: (SavedCollection) -> Unit,
    onPlayPause: () -> Unit,
    pendingUnsub: MutableState<SavedCollection?>,
) {
    // No key is passed, so row state follows list position; the callbacks are remembered per
    // collection to stay stable across recompositions.
    items(collections) { collection ->
        PlaylistRow(
            title = collection.title,
            subtitle = "${collection.total} 首",
            coverUrl = collection.cover,
            isCurrent = playingId == "mixed:${collection.mid}_${collection.seasonId}",
            isPlaying = player.isPlaying,
            onOpen = remember(onOpenCollection, collection) { OpenCollectionAction(onOpenCollection, collection) },
            onPlayPause = onPlayPause,
            actions = listOf(
                "取消订阅" to remember(collection) { UnsubscribeAction(collection, pendingUnsub) },
            ),
        )
    }
}
