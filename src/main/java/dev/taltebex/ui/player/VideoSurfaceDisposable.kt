/*
 * When the effect is disposed, passes null to the surface callback so it no longer has a surface.
 */
package dev.taltebex.ui.player

import androidx.compose.runtime.DisposableEffectResult

private class VideoSurfaceDisposable(private val onVideoSurfaceChanged: (Any?) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        onVideoSurfaceChanged(null)
    }
}
