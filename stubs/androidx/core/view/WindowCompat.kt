/*
 * Stand-in for androidx.core.view's WindowCompat, WindowInsetsControllerCompat and
 * WindowInsetsCompat.Type, handing on to the platform's WindowInsetsController (API 30+).
 */
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS

object WindowCompat {
    @JvmStatic
    fun getInsetsController(window: Window, view: View) = WindowInsetsControllerCompat(window, view)
}

class WindowInsetsControllerCompat(window: Window, view: View) {
    /**
     * Needs the platform controller, present only from API 30, and throws here without one; the
     * library also serves older versions.
     */
    private val controller = window.insetsController!!

    var isAppearanceLightStatusBars: Boolean
        get() = controller.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS != 0
        set(value) = controller.setSystemBarsAppearance(if (value) APPEARANCE_LIGHT_STATUS_BARS else 0, APPEARANCE_LIGHT_STATUS_BARS)

    fun show(types: Int) = controller.show(types)
}

class WindowInsetsCompat {
    object Type {
        @JvmStatic
        fun systemBars() = WindowInsets.Type.systemBars()
    }
}
