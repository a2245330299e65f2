/*
 * Adapts a SurfaceHolder's lifecycle to two lambdas: creation hands the holder on, destruction
 * calls the release lambda, and size or format changes are ignored.
 */
package dev.taltebex.ui.player

import android.view.SurfaceHolder

private class MvSurfaceCallback(
    private val onSurfaceCreated: (SurfaceHolder) -> Unit,
    private val onSurfaceReleased: () -> Unit,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        onSurfaceCreated(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        onSurfaceReleased()
    }
}
