/*
 * Turns the view model's located Home index into a scroll index, suspending while that lookup
 * runs.
 */
package dev.taltebex.ui

/**
 * Where to scroll the Home list so the song located by [MainViewModel.locateInHome] is visible.
 *
 * Returns the index with a little room above it, or null if the song is not found in Home.
 */
internal suspend fun homeScrollTarget(viewModel: MainViewModel): Int? {
    val index = viewModel.locateInHome() ?: return null
    // A few rows above, clamped to the start of the list.
    return (index - 3).coerceAtLeast(0)
}
