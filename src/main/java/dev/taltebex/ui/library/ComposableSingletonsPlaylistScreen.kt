/*
 * Holds the fixed pieces of the playlist library screen as composable lambdas built once: button
 * labels, dialog titles, text-field labels, empty-list messages and a loading skeleton. Each field
 * is created when the object loads, so every read returns the same instance, and a caller passing
 * one as slot content hands over an unchanged value on each recomposition. The fields share no
 * state and can be read in any order. Their bodies run only when a caller invokes them inside a
 * composition.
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
@Suppress("FunctionName", "RedundantVisibilityModifier")
@kotlin.PublishedApi
internal object ComposableSingletonsPlaylistScreenKt {

    /**
     * Each field's name repeats the group key the compiler gave it. Fields without a receiver fit
     * slots such as a menu item's text.
     */
    @kotlin.jvm.JvmField
    internal var lambda1593794565: @Composable () -> Unit = @Composable {
        Text("添加合集")
    }

    @kotlin.jvm.JvmField
    internal var `lambda-843850962`: @Composable () -> Unit = @Composable {
        Text("新建收藏夹")
    }

    /**
     * The LazyItemScope receiver is unused; it only lets the lambda fit an item slot of a lazy
     * list. fillMaxWidth with 48.dp padding on every side and centred alignment keep the
     * empty-list message in the middle of a full-width row, in the muted onSurfaceVariant colour.
     */
    @kotlin.jvm.JvmField
    internal var lambda1442740598: @Composable LazyItemScope.() -> Unit = @Composable {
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
    @kotlin.jvm.JvmField
    internal var `lambda-650359118`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "去登录",
            color = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * The loading placeholder passes the fixed argument 6 to SkeletonPlaylistRows, and its item
     * scope is unused.
     */
    @kotlin.jvm.JvmField
    internal var lambda1896807843: @Composable LazyItemScope.() -> Unit = @Composable {
        SkeletonPlaylistRows(6)
    }

    @kotlin.jvm.JvmField
    internal var lambda2045561187: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "重试",
            color = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * This has the same text and colour as an earlier field, yet it is a separate instance, so
     * each place that uses it keeps its own group.
     */
    @kotlin.jvm.JvmField
    internal var lambda443343486: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "去登录",
            color = MaterialTheme.colorScheme.primary,
        )
    }

    @kotlin.jvm.JvmField
    internal var `lambda-681554018`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "添加合集",
            color = MaterialTheme.colorScheme.primary,
        )
    }

    @kotlin.jvm.JvmField
    internal var `lambda-209372075`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "新建收藏夹",
            color = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * This is the second empty-list message, laid out the same way as the first one: full width,
     * 48.dp padding, centred and muted.
     */
    @kotlin.jvm.JvmField
    internal var lambda41239056: @Composable LazyItemScope.() -> Unit = @Composable {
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
    @kotlin.jvm.JvmField
    internal var lambda325994209: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "删除",
            color = MaterialTheme.colorScheme.error,
        )
    }

    @kotlin.jvm.JvmField
    internal var `lambda-1772749793`: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }

    /**
     * Dialog titles take no receiver.
     */
    @kotlin.jvm.JvmField
    internal var `lambda-1228233542`: @Composable () -> Unit = @Composable {
        Text("删除收藏夹?")
    }

    @kotlin.jvm.JvmField
    internal var lambda941633811: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "取消订阅",
            color = MaterialTheme.colorScheme.error,
        )
    }

    @kotlin.jvm.JvmField
    internal var lambda634087701: @Composable RowScope.() -> Unit = @Composable {
        Text("再想想")
    }

    @kotlin.jvm.JvmField
    internal var lambda837607834: @Composable () -> Unit = @Composable {
        Text("取消订阅合集?")
    }

    @kotlin.jvm.JvmField
    internal var `lambda-686768614`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "删除",
            color = MaterialTheme.colorScheme.error,
        )
    }

    @kotlin.jvm.JvmField
    internal var `lambda-1093792100`: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }

    @kotlin.jvm.JvmField
    internal var `lambda-74587039`: @Composable () -> Unit = @Composable {
        Text("删除歌单?")
    }

    /**
     * This create and cancel pair, like the later confirm, add and cancel labels, passes no
     * colour. Text therefore falls back to the content colour supplied by its surroundings.
     */
    @kotlin.jvm.JvmField
    internal var `lambda-99614559`: @Composable RowScope.() -> Unit = @Composable {
        Text("创建")
    }

    @kotlin.jvm.JvmField
    internal var lambda2144943839: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }

    @kotlin.jvm.JvmField
    internal var `lambda-1169555974`: @Composable () -> Unit = @Composable {
        Text("新建歌单")
    }

    /**
     * Text-field labels also take no receiver. This name label appears twice as separate fields.
     */
    @kotlin.jvm.JvmField
    internal var `lambda-1269793472`: @Composable () -> Unit = @Composable {
        Text("歌单名称")
    }

    @kotlin.jvm.JvmField
    internal var `lambda-913238219`: @Composable RowScope.() -> Unit = @Composable {
        Text("确定")
    }

    @kotlin.jvm.JvmField
    internal var lambda33799667: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }

    @kotlin.jvm.JvmField
    internal var lambda1665213006: @Composable () -> Unit = @Composable {
        Text("重命名歌单")
    }

    @kotlin.jvm.JvmField
    internal var `lambda-173742060`: @Composable () -> Unit = @Composable {
        Text("歌单名称")
    }

    @kotlin.jvm.JvmField
    internal var lambda1636438706: @Composable RowScope.() -> Unit = @Composable {
        Text("创建")
    }

    @kotlin.jvm.JvmField
    internal var `lambda-729596364`: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }

    @kotlin.jvm.JvmField
    internal var lambda318863225: @Composable () -> Unit = @Composable {
        Text("新建收藏夹")
    }

    @kotlin.jvm.JvmField
    internal var `lambda-1332241687`: @Composable () -> Unit = @Composable {
        Text("名称")
    }

    /**
     * Unlike the name label above it, this label marks its field as optional in the text itself.
     */
    @kotlin.jvm.JvmField
    internal var `lambda-756955552`: @Composable () -> Unit = @Composable {
        Text("简介(可选)")
    }

    @kotlin.jvm.JvmField
    internal var lambda1714255120: @Composable RowScope.() -> Unit = @Composable {
        Text("添加")
    }

    @kotlin.jvm.JvmField
    internal var `lambda-1633674290`: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }

    @kotlin.jvm.JvmField
    internal var `lambda-2260951`: @Composable () -> Unit = @Composable {
        Text("添加合集")
    }

    @kotlin.jvm.JvmField
    internal var lambda899693241: @Composable () -> Unit = @Composable {
        // This is hint text for the link field. The ellipsis characters are literal text, not
        // placeholders that get filled in.
        Text("space.bilibili.com/…/lists/…")
    }
}
