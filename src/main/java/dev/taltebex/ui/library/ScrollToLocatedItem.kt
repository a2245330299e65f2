/*
 * Animates the list to a located song on a positive tick, first requesting more pages while the
 * index lies past loaded songs.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

import dev.taltebex.domain.Song

import kotlinx.coroutines.delay

private suspend fun LazyListState.scrollToLocatedItem(
    locateIndex: Int,
    locateTick: MutableIntState,
    songs: () -> List<Song>,
    hasMore: () -> Boolean,
    onLoadMore: () -> Unit,
) {
    // A non-positive tick or negative index means nothing to locate.
    if (locateTick.intValue <= 0 || locateIndex < 0) return
    // If the located song is beyond the loaded items, load more until it is present; the list
    // and the flag are read again on each pass, so pages that arrive end the loop.
    while (locateIndex >= songs().size && hasMore()) {
        onLoadMore()
        delay(300)
    }
    // Scrolls one past the index, capped at the last item: index 9 of 10 items stays 9.
    val target = (locateIndex + 1).coerceAtMost(layoutInfo.totalItemsCount - 1)
    animateScrollToItem(target)
}
