/*
 * Lists the local play history, newest first, from PlayHistoryStore through the view model; tapping
 * a song hands it to onPlay (MainViewModel.playFromHistory).
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.taltebex.domain.Song
import dev.taltebex.ui.common.SongList
import dev.taltebex.ui.common.StateHint

@Composable
fun PlayHistoryScreen(
    history: List<Song>,
    currentMediaId: String?,
    isPlaying: Boolean,
    onPlay: (Song) -> Unit,
    onPlayNext: (Song) -> Unit,
    onAddToQueue: (Song) -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backIcon)
            Text("播放历史", style = MaterialTheme.typography.titleLarge)
        }
        if (history.isEmpty()) StateHint(Icons.Rounded.History, "还没有播放记录")
        else SongList(history, { s, i -> onPlay(s[i]) }, false, currentMediaId, isPlaying, onPlayNext, onAddToQueue)
    }
}
