/*
 * Holds fixed icon and text composables as lambdas, each created once when the object initializes,
 * so every caller gets the same lambda instance on every recomposition. None takes parameters or
 * reads state except the theme colors used by the delete labels. Lambdas typed `RowScope.() ->
 * Unit` fit slots whose content is laid out in a Row, such as Material3 button content. Plain `()
 * -> Unit` fits icon and title slots. No calls need to happen in any order.
 */
package dev.taltebex.ui.downloads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object DownloadedScreenSlots {
    @JvmField
    val exitMultiSelectIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "退出多选")
    }

    /**
     * The RowScope receiver lets this text go straight into a button's content slot.
     */
    @JvmField
    val selectAllText: @Composable RowScope.() -> Unit = {
        Text("全选")
    }

    @JvmField
    val invertSelectionText: @Composable RowScope.() -> Unit = {
        Text("反选")
    }

    @JvmField
    val exitSearchIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "退出搜索")
    }

    @JvmField
    val searchDownloadedText: @Composable () -> Unit = {
        Text("搜索已下载")
    }

    @JvmField
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
    }

    @JvmField
    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Search, contentDescription = "搜索")
    }

    @JvmField
    val multiSelectIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Checklist, contentDescription = "多选")
    }

    /**
     * Pause and resume carry different content descriptions, so the spoken label changes along
     * with the glyph when one replaces the other.
     */
    @JvmField
    val pauseIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Pause, contentDescription = "暂停下载")
    }

    @JvmField
    val resumeIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.PlayArrow, contentDescription = "继续下载")
    }

    @JvmField
    val retryText: @Composable RowScope.() -> Unit = {
        Text("重试")
    }

    @JvmField
    val cancelDownloadIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, contentDescription = "取消下载")
    }

    /**
     * Taking the error color from the current MaterialTheme at composition time marks delete as
     * destructive and follows theme changes.
     */
    @JvmField
    val deleteDialogButtonText: @Composable RowScope.() -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    @JvmField
    val cancelDialogButtonText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    @JvmField
    val deleteDownloadedPromptText: @Composable () -> Unit = {
        Text("删除已下载?")
    }

    /**
     * This has the same content as deleteDialogButtonText but is a separate instance, so either
     * can be edited without affecting the other.
     */
    @JvmField
    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    @JvmField
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    @JvmField
    val selectedOfflineFilesHint: @Composable () -> Unit = {
        Text("选中的离线文件将从存储中移除,删除后需重新联网下载。")
    }
}
