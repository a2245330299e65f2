/*
 * Cleanup run when a Compose disposable effect leaves: it shows the system bars again and locks
 * the activity to portrait.
 */
package dev.taltebex.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private class RestoreBarsAndOrientation(
    private val bars: WindowInsetsControllerCompat?,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // Either step is skipped when its target is null.
        bars?.show(WindowInsetsCompat.Type.systemBars())
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
