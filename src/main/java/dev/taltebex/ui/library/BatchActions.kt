package dev.taltebex.ui.library

import dev.taltebex.domain.Song

/**
 * Callbacks for batch actions on a selection of songs. [onRemove] is optional and
 * [removeLabel] is the text shown for it.
 */
data class BatchActions(
    val onDownload: (List<Song>) -> Unit,
    val onFavorite: (List<Song>) -> Unit,
    val onPlayNext: (List<Song>) -> Unit,
    val onAddToQueue: (List<Song>) -> Unit,
    val onRemove: ((List<Song>) -> Unit)? = null,
    val removeLabel: String = "移除",
)
