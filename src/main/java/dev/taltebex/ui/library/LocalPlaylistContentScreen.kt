/*
 * Defines the composable text slots for a delete-playlist dialog: a title plus cancel and delete
 * button labels.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Labels of the delete dialog's text buttons, typed with a [RowScope] receiver. */
private val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("取消") }

/**
 * Unlike the button labels, the title has no RowScope receiver, so it fits a plain composable
 * slot.
 */
private val deletePlaylistTitle: @Composable () -> Unit = { Text("删除歌单?") }

/**
 * The error colour is read from MaterialTheme during composition, so it follows the active colour
 * scheme.
 */
private val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text("删除", color = MaterialTheme.colorScheme.error)
}
