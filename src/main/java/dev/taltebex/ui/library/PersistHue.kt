/*
 * Tells the application's theme store to persist its current hue.
 */
package dev.taltebex.ui.library

import dev.taltebex.TalteBexApp

internal suspend fun persistHue(app: TalteBexApp) {
    app.themeStore.persistHue()
}
