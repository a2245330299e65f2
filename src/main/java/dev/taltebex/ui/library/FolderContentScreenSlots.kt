/*
 * Holds fixed composable lambdas for a delete-folder confirmation dialog and an error dialog.
 * Because they are top-level vals, each lambda is built once and the same instance is passed on
 * every recomposition.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Typed as a RowScope extension so it fits a button's content slot; the theme's error color marks
 * deletion as destructive.
 */
internal val deleteFolderConfirmText: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "删除",
                    color = MaterialTheme.colorScheme.error
                )
            }

internal val deleteFolderDismissText: @Composable RowScope.() -> Unit =
            {
                Text("取消")
            }

internal val deleteFolderTitle: @Composable () -> Unit =
            {
                Text("删除收藏夹?")
            }

internal val errorDialogConfirmText: @Composable RowScope.() -> Unit =
            {
                Text("知道了")
            }

internal val errorDialogTitle: @Composable () -> Unit =
            {
                Text("操作失败")
            }
