/*
 * Holds four composable lambdas as fields of one object, each built once when the object is first
 * accessed and reused afterwards. The first three take a RowScope receiver, so they can only run
 * as row content such as a button body. The last is plain composable content.
 */
package dev.taltebex.ui.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("UnusedReceiverParameter")
object SearchScreenSlots {
    /**
     * The play-all label is an 18 dp icon with a null description, so accessibility reads only the
     * text. A 4 dp spacer separates it from the text.
     */
    internal val playAllLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.PlayArrow, null, Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("播放全部")
    }

    /**
     * The clear label uses the theme's primary colour instead of inheriting the enclosing content
     * colour.
     */
    internal val clearButtonText: @Composable RowScope.() -> Unit = {
        Text("清空", color = MaterialTheme.colorScheme.primary)
    }

    /**
     * The cancel label keeps whatever text style and colour the enclosing row provides.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * Asks whether to clear the search history. It has no RowScope receiver, so it fits any plain
     * composable slot, such as a dialog title.
     */
    internal val clearHistoryTitle: @Composable () -> Unit = {
        Text("清空搜索历史?")
    }
}
