/*
 * Provides one shared composable that draws the play-queue icon at 22 dp, created once when the
 * object loads so that every use gets the same lambda instance.
 */
package dev.taltebex.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistPlay
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object MiniPlayerBarSlots {
  internal val queueIcon: @Composable () -> Unit = @Composable {
      // The content description gives accessibility services a spoken label for this icon.
      Icon(
        imageVector = Icons.AutoMirrored.Rounded.PlaylistPlay,
        contentDescription = "播放队列",
        modifier = Modifier.size(22.dp)
      )
    }
}
