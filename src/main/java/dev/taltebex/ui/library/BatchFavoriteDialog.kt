/*
 * Shows a dialog that loads the user's favorite folders once from FavoriteRepository, lets the
 * user tick any number of them, and passes the ticked folder ids to onConfirm. Three remembered
 * states drive the body: a load error, the folder list (null while loading), and the set of
 * checked ids. The load runs in a LaunchedEffect, and the body shows the error, a spinner or the
 * selectable list depending on which state is set.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.taltebex.data.FavoriteRepository

/**
 * 批量加入收藏夹 —— 可多选收藏夹,确认时返回选中的收藏夹 id 列表。
 */
@Composable
fun BatchFavoriteDialog(
    favRepo: FavoriteRepository,
    songCount: Int,
    onConfirm: (List<Long>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Null means the folders have not arrived yet, which is distinct from an empty list; an empty
    // list shows an empty 280dp scroll area.
    var folders by remember { mutableStateOf<List<FavoriteRepository.Folder>?>(null) }
    // A set, so an id can never be held twice; each toggle assigns a new set, which lets Compose
    // see the change and recompose.
    var checked by remember { mutableStateOf<Set<Long>>(emptySet()) }
    var error by remember { mutableStateOf<String?>(null) }

    // The Unit key runs the load once each time the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // runCatching turns any exception thrown by myFolders into the error state instead of
        // letting it escape the effect.
        runCatching { favRepo.myFolders() }.onSuccess { folders = it }.onFailure { error = it.message }
    }

    // The confirm button is enabled only once the folders have loaded and at least one folder is
    // checked. Cancel and outside-dismiss both go to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("收藏 $songCount 首到") },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // The error branch is tested first, so a failed load replaces the spinner.
                when {
                    error != null -> Text("加载失败:$error", color = MaterialTheme.colorScheme.error)
                    folders == null -> Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    else -> LazyColumn(modifier = Modifier.height(280.dp)) {
                        // The earlier branch ensures folders is non-null here. The !! is needed
                        // because a delegated var cannot be smart-cast.
                        items(folders!!) { f ->
                            val on = f.id in checked
                            // The whole row toggles membership. For example, with checked {3},
                            // tapping folder 3 gives {} and tapping folder 5 gives {3, 5}.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { checked = if (on) checked - f.id else checked + f.id }
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The fixed-size box reserves space for the check mark, so titles
                                // line up whether or not a row is checked.
                                Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                                    if (on) Icon(
                                        Icons.Filled.Check, null,
                                        modifier = Modifier.size(20.dp),
                                        tint = MaterialTheme.colorScheme.primary,
                                    )
                                }
                                Spacer(Modifier.size(8.dp))
                                // weight(1f) gives the title the remaining width, which keeps the
                                // lock icon pinned to the row's end.
                                Text(f.title, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                                if (f.isPrivate) {
                                    Icon(
                                        Icons.Filled.Lock,
                                        null,
                                        modifier = Modifier.size(14.dp),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = checked.isNotEmpty() && folders != null,
                onClick = { onConfirm(checked.toList()) },
                content = BatchFavoriteDialogSlots.confirmText,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = BatchFavoriteDialogSlots.dismissText)
        },
    )
}
