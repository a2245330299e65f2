/*
 * Holds the fixed pieces of the playlist library screen as composable lambdas built once: button
 * labels, dialog titles, text-field labels, empty-list messages and a loading skeleton. Each field
 * is created when the object loads, so every read returns the same instance, and a caller passing
 * one as slot content hands over an unchanged value on each recomposition. The fields share no
 * state and can be read in any order. Their bodies run only when a caller invokes them inside a
 * composition. The folder, collection and local playlist pages show its delete and unsubscribe
 * dialog texts too.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.taltebex.ui.common.SkeletonPlaylistRows

/**
 * Kotlin initialises the object once, on first access, and every field is created then. Being
 * internal, only this module can read the fields.
 */
internal object PlaylistScreenSlots {

    /**
     * Fields without a receiver fit slots such as a menu item's text.
     */
    internal val addCollectionMenuText: @Composable () -> Unit = @Composable {
        Text("添加合集")
    }

    internal val createFolderMenuText: @Composable () -> Unit = @Composable {
        Text("新建收藏夹")
    }

    /**
     * The LazyItemScope receiver is unused; it only lets the lambda fit an item slot of a lazy
     * list. fillMaxWidth with 48.dp padding on every side and centred alignment keep the
     * empty-list message in the middle of a full-width row, in the muted onSurfaceVariant colour.
     */
    internal val noLocalPlaylistsHint: @Composable LazyItemScope.() -> Unit = @Composable {
        Box(modifier = Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
            Text(
                text = "还没有本地歌单,点右上 + 新建",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    /**
     * Lambdas with a RowScope receiver fit slots typed as RowScope content. Action labels such as
     * this one take the theme's primary colour.
     */
    internal val goLoginText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "去登录",
            color = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * The loading placeholder passes the fixed argument 6 to SkeletonPlaylistRows, and its item
     * scope is unused.
     */
    internal val folderSkeleton: @Composable LazyItemScope.() -> Unit = @Composable {
        SkeletonPlaylistRows(6)
    }

    internal val retryText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "重试",
            color = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * This has the same text and colour as an earlier field, yet it is a separate instance, so
     * each place that uses it keeps its own group.
     */
    internal val goLoginAfterErrorText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "去登录",
            color = MaterialTheme.colorScheme.primary,
        )
    }

    internal val addCollectionButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "添加合集",
            color = MaterialTheme.colorScheme.primary,
        )
    }

    internal val createFolderButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "新建收藏夹",
            color = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * This is the second empty-list message, laid out the same way as the first one: full width,
     * 48.dp padding, centred and muted.
     */
    internal val noCollectionsHint: @Composable LazyItemScope.() -> Unit = @Composable {
        Box(modifier = Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
            Text(
                text = "还没有合集,点标题行 + 添加(粘贴 UP 主合集链接)",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    /**
     * Destructive labels use the theme's error colour rather than primary. The same holds for the
     * unsubscribe label and the second delete label further down.
     */
    internal val deleteFolderConfirmText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "删除",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val deleteFolderDismissText: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }

    /**
     * Dialog titles take no receiver.
     */
    internal val deleteFolderTitle: @Composable () -> Unit = @Composable {
        Text("删除收藏夹?")
    }

    internal val unsubscribeConfirmText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "取消订阅",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val unsubscribeDismissText: @Composable RowScope.() -> Unit = @Composable {
        Text("再想想")
    }

    internal val unsubscribeTitle: @Composable () -> Unit = @Composable {
        Text("取消订阅合集?")
    }

    internal val deleteLocalConfirmText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "删除",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val deleteLocalDismissText: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }

    internal val deleteLocalTitle: @Composable () -> Unit = @Composable {
        Text("删除歌单?")
    }

    /**
     * This create and cancel pair, like the later confirm, add and cancel labels, passes no
     * colour. Text therefore falls back to the content colour supplied by its surroundings.
     */
    internal val createLocalConfirmText: @Composable RowScope.() -> Unit = @Composable {
        Text("创建")
    }

    internal val createLocalDismissText: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }

    internal val createLocalTitle: @Composable () -> Unit = @Composable {
        Text("新建歌单")
    }

    /**
     * Text-field labels also take no receiver. This name label appears twice as separate fields.
     */
    internal val createLocalNameLabel: @Composable () -> Unit = @Composable {
        Text("歌单名称")
    }

    internal val renameLocalConfirmText: @Composable RowScope.() -> Unit = @Composable {
        Text("确定")
    }

    internal val renameLocalDismissText: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }

    internal val renameLocalTitle: @Composable () -> Unit = @Composable {
        Text("重命名歌单")
    }

    internal val renameLocalNameLabel: @Composable () -> Unit = @Composable {
        Text("歌单名称")
    }

    internal val createFolderConfirmText: @Composable RowScope.() -> Unit = @Composable {
        Text("创建")
    }

    internal val createFolderDismissText: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }

    internal val createFolderTitle: @Composable () -> Unit = @Composable {
        Text("新建收藏夹")
    }

    internal val createFolderNameLabel: @Composable () -> Unit = @Composable {
        Text("名称")
    }

    /**
     * Unlike the name label above it, this label marks its field as optional in the text itself.
     */
    internal val createFolderIntroLabel: @Composable () -> Unit = @Composable {
        Text("简介(可选)")
    }

    internal val addCollectionConfirmText: @Composable RowScope.() -> Unit = @Composable {
        Text("添加")
    }

    internal val addCollectionDismissText: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }

    internal val addCollectionTitle: @Composable () -> Unit = @Composable {
        Text("添加合集")
    }

    internal val addCollectionLinkLabel: @Composable () -> Unit = @Composable {
        // This is hint text for the link field. The ellipsis characters are literal text, not
        // placeholders that get filled in.
        Text("space.bilibili.com/…/lists/…")
    }
}
