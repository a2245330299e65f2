/*
 * On dispose, sets the status bar icons back to match the app theme: dark icons when the app is
 * light, light icons when it is dark.
 */
package dev.taltebex.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

internal class RestoreStatusBarAppearance(
    private val controller: WindowInsetsControllerCompat?,
    private val appDark: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        controller?.isAppearanceLightStatusBars = !appDark
    }
}
