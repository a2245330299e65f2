/*
 * Draws one row of a lazy list of favorite folders, using the folder at the given index. The class
 * holds the folder list, a coroutine scope, the repository and shared MutableState holders for
 * checked ids, aid and failed ids. All of these go to a FolderToggleAction, which becomes the
 * click handler for the whole row. The row shows a check mark when the folder's id is in the
 * checked set, then the title, a lock for private folders and the media count.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.taltebex.data.FavoriteRepository
import kotlinx.coroutines.CoroutineScope

internal class FolderItemContent(
    private val items: List<FavoriteRepository.Folder>,
    private val coroutineScope: CoroutineScope,
    private val favRepo: FavoriteRepository,
    private val checked: MutableState<Set<Long>>,
    private val aid: MutableState<Long>,
    private val failedIds: MutableState<Set<Long>>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val f = items[index]
        // A folder counts as checked by id alone; with checked = {"a", "b"}, a folder whose id is
        // "b" shows the mark.
        val isChecked = f.id in checked.value
        // Toggle action is rebuilt only when the row's state or dependencies change
        val onToggle = remember(isChecked, f, coroutineScope, favRepo) {
            // The MutableState holders are passed as objects, not as their current values, and are
            // not remember keys.
            FolderToggleAction(
                isChecked, f, coroutineScope, checked, favRepo, aid, failedIds,
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 22dp box stays even when unchecked, so titles line up whether or not the
            // check is drawn.
            Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                if (isChecked) Icon(
                    Icons.Filled.Check, null, Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            Spacer(Modifier.size(8.dp))
            // Weight 1f gives the title all leftover width, pushing the lock and count to the end,
            // and long titles are cut to one ellipsized line.
            Text(
                f.title, Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (f.isPrivate) {
                Icon(
                    Icons.Filled.Lock, null, Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The leading space separates the count from what comes before it, so a count of 12
            // shows as " 12".
            Text(
                " ${f.mediaCount}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
