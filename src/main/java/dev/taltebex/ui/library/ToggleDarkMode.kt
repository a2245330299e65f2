/*
 * Sets the stored dark mode to the opposite of the dark value in the theme state it is given.
 */
package dev.taltebex.ui.library

import androidx.compose.runtime.State
import dev.taltebex.TalteBexApp
import dev.taltebex.ui.theme.ThemeStore

internal suspend fun toggleDarkMode(
    app: TalteBexApp,
    theme: State<ThemeStore.ThemeState>,
) {
    app.themeStore.setDark(!theme.value.dark)
}
