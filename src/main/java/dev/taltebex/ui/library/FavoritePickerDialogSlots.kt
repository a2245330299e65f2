/*
 * Supplies seven composable lambdas for a picker that adds items to a favorites folder or a local
 * playlist. They cover a title and two input labels with no receiver, RowScope button labels for
 * done and create, and a LazyItemScope section header. Each lambda is built once, when the object
 * is first accessed, and then reused, so its body stays fixed for the life of the process.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object FavoritePickerDialogSlots {
  /**
   * Done label for a row slot; the RowScope receiver is ignored.
   */
  internal val doneText: @Composable RowScope.() -> Unit = @Composable {
      Text("完成")
    }

  /**
   * Title with no receiver.
   */
  internal val title: @Composable () -> Unit = @Composable {
      Text("收藏到")
    }

  /**
   * Fixed text naming the new favorites folder name. Like the title, it takes no receiver.
   */
  internal val folderNamePlaceholder: @Composable () -> Unit = @Composable {
      Text("新收藏夹名称")
    }

  /**
   * Create label. The same single character appears in a later lambda, and the two are separate
   * instances.
   */
  internal val createFolderText: @Composable RowScope.() -> Unit = @Composable {
      Text("建")
    }

  /**
   * Section header for a lazy list item. It is the only lambda here with a LazyItemScope receiver
   * and the only one passing a modifier, color, weight and style. Padding is 2 dp at the start,
   * 12 dp on top and 2 dp below, so there is six times more space above the header than under it.
   * The primary color and the titleSmall typography are both read from MaterialTheme on each run,
   * with SemiBold weight applied alongside that style.
   */
  internal val localPlaylistsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
      Text(
        text = "本地歌单",
        modifier = Modifier.padding(start = 2.dp, top = 12.dp, bottom = 2.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall
      )
    }

  /**
   * Fixed text naming the new local playlist name, separate from the folder-name text.
   */
  internal val playlistNamePlaceholder: @Composable () -> Unit = @Composable {
      Text("新歌单名称")
    }

  /**
   * Second RowScope create label. It has the same text as the earlier one but its own instance,
   * so editing one does not change the other.
   */
  internal val createPlaylistText: @Composable RowScope.() -> Unit = @Composable {
      Text("建")
    }
}
