/*
 * Keeps three composable lambdas for a prompt about cancelling a subscription. One is a title with
 * no receiver. The other two are RowScope slots: one labelled unsubscribe and drawn in the theme's
 * error color, and one labelled to think again. Each lambda is created once on object
 * initialization, so the same instance is passed wherever the slot is used.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CollectionContentScreenSlots {
  /**
   * Destructive-action label. Its color is read from MaterialTheme's color scheme on every run, so
   * it tracks the current theme rather than being fixed when the lambda is created.
   */
  internal val unsubscribeConfirmText: @Composable RowScope.() -> Unit = @Composable {
      Text(
        text = "取消订阅",
        color = MaterialTheme.colorScheme.error
      )
    }

  /**
   * Back-out label shown beside the unsubscribe action. No color is passed here, so this body
   * makes no theme read.
   */
  internal val unsubscribeDismissText: @Composable RowScope.() -> Unit = @Composable {
      Text("再想想")
    }

  /**
   * Prompt title with no receiver.
   */
  internal val unsubscribeTitle: @Composable () -> Unit = @Composable {
      Text("取消订阅合集?")
    }
}
