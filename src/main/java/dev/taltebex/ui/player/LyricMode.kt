/*
 * Lyric view states, shared by LyricView and its row and collector classes.
 */
package dev.taltebex.ui.player

internal enum class LyricMode { FOLLOW, DRAGGING, SELECTED, RESTORING }
