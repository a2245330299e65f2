/*
 * Passes a local playlist and its checked flag unchanged to the caller's handler.
 */
package dev.taltebex.ui.library

import dev.taltebex.data.LocalPlaylist

private fun toggleLocalPlaylist(
    onToggleLocal: (LocalPlaylist, Boolean) -> Unit,
    pl: LocalPlaylist,
    isChecked: Boolean,
) {
    onToggleLocal(pl, isChecked)
}
