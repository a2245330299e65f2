/*
 * Keeps one composable lambda in a singleton object, so the close-icon content is created once and
 * the same instance is shared by every reader.
 */
package dev.taltebex.ui.queue

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("UnusedReceiverParameter")
object QueueScreenSlots {
    /**
     * Draws a 16 dp rounded close icon tinted with the theme's onSurfaceVariant colour; its
     * description string ("remove") is what accessibility services announce.
     */
    internal val removeIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, "移除", Modifier.size(16.dp), MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
