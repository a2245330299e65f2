/*
 * Holds two composable lambdas that each draw one fixed Material3 Text. Both take a RowScope
 * receiver they ignore and show confirm and cancel labels. Each lambda is built once when the
 * object initializes and is then reused wherever it is passed. No state is kept between calls.
 * The title names the song count, so it is drawn by the dialog itself.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BatchFavoriteDialogSlots {
  /**
   * Confirm label for a row slot. The text never changes.
   */
  internal val confirmText: @Composable RowScope.() -> Unit = @Composable {
      Text("确定")
    }

  /**
   * Cancel label with the same shape as the confirm lambda; only the text differs.
   */
  internal val dismissText: @Composable RowScope.() -> Unit = @Composable {
      Text("取消")
    }
}
