/*
 * Holds the fixed pieces of the playlist library screen as composable lambdas built once: button
 * labels, dialog titles, text-field labels, empty-list messages and a loading skeleton. Each field
 * wraps its body with composableLambdaInstance under its own integer key, so every read returns
 * the same instance, and a caller passing one as slot content hands over an unchanged value on
 * each recomposition. The fields share no state and can be read in any order. Their bodies run
 * only when a caller invokes them inside a composition.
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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.taltebex.ui.common.SkeletonPlaylistRows

/**
 * Kotlin initialises the object once, on first access, and every field is created then. Being
 * internal, only this module can read the fields.
 */
internal object `ComposableSingletons$PlaylistScreenKt` {

    /**
     * The integer given to composableLambdaInstance is the group key and repeats the field's name
     * suffix, with an underscore standing for a minus sign. The false argument is the tracked
     * flag, which is left off because the body captures nothing that could change. The cast
     * exposes the instance as a function of a Composer and an Int change mask, which is the shape
     * of a slot without a receiver.
     */
    val `lambda$1593794565` = composableLambdaInstance(1593794565, false, @Composable {
        Text("添加合集")
    }) as Function2<Composer, Int, Unit>

    val `lambda$_843850962` = composableLambdaInstance(-843850962, false, @Composable {
        Text("新建收藏夹")
    }) as Function2<Composer, Int, Unit>

    /**
     * The LazyItemScope parameter is ignored; the receiver type only lets the lambda fit an item
     * slot of a lazy list. fillMaxWidth with 48.dp padding on every side and centred alignment
     * keep the empty-list message in the middle of a full-width row, in the muted onSurfaceVariant
     * colour.
     */
    val `lambda$1442740598` = composableLambdaInstance(1442740598, false, @Composable { _: LazyItemScope ->
        Box(modifier = Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
            Text(
                text = "还没有本地歌单,点右上 + 新建",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Lambdas with a RowScope receiver fit slots typed as RowScope content. Action labels such as
     * this one take the theme's primary colour.
     */
    val `lambda$_650359118` = composableLambdaInstance(-650359118, false, @Composable { _: RowScope ->
        Text(
            text = "去登录",
            color = MaterialTheme.colorScheme.primary,
        )
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The loading placeholder passes the fixed argument 6 to SkeletonPlaylistRows, and its item
     * scope is unused.
     */
    val `lambda$1896807843` = composableLambdaInstance(1896807843, false, @Composable { _: LazyItemScope ->
        SkeletonPlaylistRows(6)
    }) as Function3<LazyItemScope, Composer, Int, Unit>

    val `lambda$2045561187` = composableLambdaInstance(2045561187, false, @Composable { _: RowScope ->
        Text(
            text = "重试",
            color = MaterialTheme.colorScheme.primary,
        )
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This has the same text and colour as an earlier field, yet it is a separate instance with
     * its own key, so each place that uses it keeps its own group.
     */
    val `lambda$443343486` = composableLambdaInstance(443343486, false, @Composable { _: RowScope ->
        Text(
            text = "去登录",
            color = MaterialTheme.colorScheme.primary,
        )
    }) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$_681554018` = composableLambdaInstance(-681554018, false, @Composable { _: RowScope ->
        Text(
            text = "添加合集",
            color = MaterialTheme.colorScheme.primary,
        )
    }) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$_209372075` = composableLambdaInstance(-209372075, false, @Composable { _: RowScope ->
        Text(
            text = "新建收藏夹",
            color = MaterialTheme.colorScheme.primary,
        )
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is the second empty-list message, laid out the same way as the first one: full width,
     * 48.dp padding, centred and muted.
     */
    val `lambda$41239056` = composableLambdaInstance(41239056, false, @Composable { _: LazyItemScope ->
        Box(modifier = Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
            Text(
                text = "还没有合集,点标题行 + 添加(粘贴 UP 主合集链接)",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Destructive labels use the theme's error colour rather than primary. The same holds for the
     * unsubscribe label and the second delete label further down.
     */
    val `lambda$325994209` = composableLambdaInstance(325994209, false, @Composable { _: RowScope ->
        Text(
            text = "删除",
            color = MaterialTheme.colorScheme.error,
        )
    }) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$_1772749793` = composableLambdaInstance(-1772749793, false, @Composable { _: RowScope ->
        Text("取消")
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Dialog titles take no receiver, so they are cast to Function2 rather than Function3.
     */
    val `lambda$_1228233542` = composableLambdaInstance(-1228233542, false, @Composable {
        Text("删除收藏夹?")
    }) as Function2<Composer, Int, Unit>

    val `lambda$941633811` = composableLambdaInstance(941633811, false, @Composable { _: RowScope ->
        Text(
            text = "取消订阅",
            color = MaterialTheme.colorScheme.error,
        )
    }) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$634087701` = composableLambdaInstance(634087701, false, @Composable { _: RowScope ->
        Text("再想想")
    }) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$837607834` = composableLambdaInstance(837607834, false, @Composable {
        Text("取消订阅合集?")
    }) as Function2<Composer, Int, Unit>

    val `lambda$_686768614` = composableLambdaInstance(-686768614, false, @Composable { _: RowScope ->
        Text(
            text = "删除",
            color = MaterialTheme.colorScheme.error,
        )
    }) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$_1093792100` = composableLambdaInstance(-1093792100, false, @Composable { _: RowScope ->
        Text("取消")
    }) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$_74587039` = composableLambdaInstance(-74587039, false, @Composable {
        Text("删除歌单?")
    }) as Function2<Composer, Int, Unit>

    /**
     * This create and cancel pair, like the later confirm, add and cancel labels, passes no
     * colour. Text therefore falls back to the content colour supplied by its surroundings.
     */
    val `lambda$_99614559` = composableLambdaInstance(-99614559, false, @Composable { _: RowScope ->
        Text("创建")
    }) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$2144943839` = composableLambdaInstance(2144943839, false, @Composable { _: RowScope ->
        Text("取消")
    }) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$_1169555974` = composableLambdaInstance(-1169555974, false, @Composable {
        Text("新建歌单")
    }) as Function2<Composer, Int, Unit>

    /**
     * Text-field labels also take no receiver. This name label appears twice under different keys.
     */
    val `lambda$_1269793472` = composableLambdaInstance(-1269793472, false, @Composable {
        Text("歌单名称")
    }) as Function2<Composer, Int, Unit>

    val `lambda$_913238219` = composableLambdaInstance(-913238219, false, @Composable { _: RowScope ->
        Text("确定")
    }) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$33799667` = composableLambdaInstance(33799667, false, @Composable { _: RowScope ->
        Text("取消")
    }) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$1665213006` = composableLambdaInstance(1665213006, false, @Composable {
        Text("重命名歌单")
    }) as Function2<Composer, Int, Unit>

    val `lambda$_173742060` = composableLambdaInstance(-173742060, false, @Composable {
        Text("歌单名称")
    }) as Function2<Composer, Int, Unit>

    val `lambda$1636438706` = composableLambdaInstance(1636438706, false, @Composable { _: RowScope ->
        Text("创建")
    }) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$_729596364` = composableLambdaInstance(-729596364, false, @Composable { _: RowScope ->
        Text("取消")
    }) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$318863225` = composableLambdaInstance(318863225, false, @Composable {
        Text("新建收藏夹")
    }) as Function2<Composer, Int, Unit>

    val `lambda$_1332241687` = composableLambdaInstance(-1332241687, false, @Composable {
        Text("名称")
    }) as Function2<Composer, Int, Unit>

    /**
     * Unlike the name label above it, this label marks its field as optional in the text itself.
     */
    val `lambda$_756955552` = composableLambdaInstance(-756955552, false, @Composable {
        Text("简介(可选)")
    }) as Function2<Composer, Int, Unit>

    val `lambda$1714255120` = composableLambdaInstance(1714255120, false, @Composable { _: RowScope ->
        Text("添加")
    }) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$_1633674290` = composableLambdaInstance(-1633674290, false, @Composable { _: RowScope ->
        Text("取消")
    }) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$_2260951` = composableLambdaInstance(-2260951, false, @Composable {
        Text("添加合集")
    }) as Function2<Composer, Int, Unit>

    val `lambda$899693241` = composableLambdaInstance(899693241, false, @Composable {
        // This is hint text for the link field. The ellipsis characters are literal text, not
        // placeholders that get filled in.
        Text("space.bilibili.com/…/lists/…")
    }) as Function2<Composer, Int, Unit>
}
