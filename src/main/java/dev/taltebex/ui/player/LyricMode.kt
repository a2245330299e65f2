/*
 * Private lyric view states, visible only inside this file.
 */
package dev.taltebex.ui.player

private enum class LyricMode { FOLLOW, DRAGGING, SELECTED, RESTORING }
