/*
 * Holds fixed composable lambdas for the folder page's error dialog.
 * Because they are top-level vals, each lambda is built once and the same instance is passed on
 * every recomposition.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val errorDialogConfirmText: @Composable RowScope.() -> Unit =
            {
                Text("知道了")
            }

internal val errorDialogTitle: @Composable () -> Unit =
            {
                Text("操作失败")
            }
