/*
 * Adds up the byte sizes of all files under the image_cache directory, including subdirectories.
 */
package dev.taltebex.ui.library

import android.content.Context
import java.io.File

internal suspend fun cacheSize(context: Context): Long {
    val dir = File(context.cacheDir, "image_cache")
    return dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
}
