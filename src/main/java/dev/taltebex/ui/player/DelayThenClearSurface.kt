/*
 * Waits 600 ms, then tells the listener that the video surface is gone.
 */
package dev.taltebex.ui.player

import android.view.Surface

import kotlinx.coroutines.delay

suspend fun delayThenClearSurface(onVideoSurfaceChanged: (Surface?) -> Unit) {
    delay(600L)
    onVideoSurfaceChanged(null)
}
