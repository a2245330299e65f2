/*
 * Supplies fixed composable lambdas for the library screen: the parts of a logout confirmation
 * dialog, icons for theme color, back and close, logout button labels, and a sample cookie string.
 * Top-level vals create each lambda once, so every slot that takes one gets the same instance on
 * each recomposition. Lambdas typed as RowScope extensions fit button content slots, and the plain
 * ones fit dialog title, text and icon slots.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Uses the theme's error color so confirming logout reads as destructive, unlike the
 * default-colored dismiss label.
 */
internal val logoutConfirmText: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "退出",
                    color = MaterialTheme.colorScheme.error
                )
            }

internal val logoutDismissText: @Composable RowScope.() -> Unit =
            {
                Text("取消")
            }

internal val logoutDialogTitle: @Composable () -> Unit =
            {
                Text("退出登录?")
            }

internal val logoutDialogText: @Composable () -> Unit =
            {
                Text("退出后需重新扫码登录才能使用收藏、歌单等账号功能。")
            }

/**
 * The three icons share the onSurfaceVariant tint and each carries a content description for
 * accessibility services.
 */
internal val themeColorIcon: @Composable () -> Unit =
            {
                Icon(
            imageVector = Icons.Rounded.Palette,
            contentDescription = "主题色",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
            }

// Placeholder slot that renders nothing.
internal val emptyContent: @Composable () -> Unit =
            { }

internal val backIcon: @Composable () -> Unit =
            {
                Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
            }

internal val closeIcon: @Composable () -> Unit =
            {
                Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "关闭",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
            }

internal val logoutButtonText: @Composable RowScope.() -> Unit =
            {
                Text("退出登录")
            }

/**
 * Renders exactly what logoutButtonText renders, kept as a separate value.
 */
internal val logoutButtonTextSecondary: @Composable RowScope.() -> Unit =
            {
                Text("退出登录")
            }

/**
 * Shows the expected format as name=value pairs separated by semicolons, with xxx marking each
 * value to fill in.
 */
internal val cookiePlaceholderText: @Composable () -> Unit =
            {
                Text("SESSDATA=xxx; bili_jct=xxx; DedeUserID=xxx")
            }
