/*
 * Passes a local playlist and its checked flag unchanged to the caller's handler.
 */
package dev.taltebex.ui.library

import dev.taltebex.data.LocalPlaylist

internal fun toggleLocalPlaylist(
    onToggleLocal: (LocalPlaylist, Boolean) -> Unit,
    pl: LocalPlaylist,
    isChecked: Boolean,
) {
    onToggleLocal(pl, isChecked)
}
