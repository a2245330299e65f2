/*
 * When the effect is disposed, passes null to the surface callback so it no longer has a surface.
 */
package dev.taltebex.ui.player

import android.view.Surface

import androidx.compose.runtime.DisposableEffectResult

internal class VideoSurfaceDisposable(private val onVideoSurfaceChanged: (Surface?) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        onVideoSurfaceChanged(null)
    }
}
