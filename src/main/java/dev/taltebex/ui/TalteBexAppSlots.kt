/*
 * Holds three fixed composable bodies that are created once when the object loads and shared by
 * every caller: a clear label, a prompt asking whether to clear the play queue, and a cancel
 * label.
 */
package dev.taltebex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object TalteBexAppSlots {
  /**
   * The RowScope receiver means this can only fill row-shaped slots, and its text uses the theme's
   * primary colour.
   */
  internal val clearLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(
        text = "清空",
        color = MaterialTheme.colorScheme.primary
      )
    }

  internal val clearQueueTitle: @Composable () -> Unit = @Composable {
      Text("清空播放队列?")
    }

  internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("取消")
    }
}
