/*
 * Turns one pointer gesture on the hue wheel into a series of hue updates, followed by a single
 * completion callback.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize

internal suspend fun AwaitPointerEventScope.hueWheelDrag(
    onHueChange: (Float) -> Unit,
    onDragFinished: () -> Unit,
    sizePx: MutableState<IntSize>,
) {
    val down = awaitFirstDown()
    // A null from hueAt is skipped, so that position sends no hue update.
    hueAt(sizePx, down.position)?.let(onHueChange)
    drag(down.id) { change ->
        hueAt(sizePx, change.position)?.let(onHueChange)
        change.consume()
    }
    // Runs once, after the drag ends.
    onDragFinished()
}
