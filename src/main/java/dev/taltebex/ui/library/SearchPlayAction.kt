/*
 * Captures the filtered list and an index so invoking it plays from that position.
 */
package dev.taltebex.ui.library

import dev.taltebex.domain.Song

private class SearchPlayAction(
    private val onPlay: (List<Song>, Int) -> Unit,
    private val filtered: List<Song>,
    private val index: Int,
) : () -> Unit {
    override operator fun invoke() {
        onPlay(filtered, index)
    }
}
