/*
 * Hands the chosen theme seed to the application's theme store.
 */
package dev.taltebex.ui.library

import dev.taltebex.TalteBexApp
import dev.taltebex.ui.theme.ThemeSeed

internal suspend fun applyThemeSeed(
    app: TalteBexApp,
    seed: ThemeSeed,
) {
    app.themeStore.setSeed(seed)
}
