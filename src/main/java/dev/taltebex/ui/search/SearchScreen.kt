/*
 * The search tab: a query box that searches on the keyboard's search key, suggestions while
 * typing, history and hot keywords while idle, and the results with play all and paging, or the
 * loading, empty and error states of SearchUiState. State comes in and every action goes out
 * through the callbacks. The texts and icons come from SearchScreenSlots.
 */
package dev.taltebex.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.taltebex.domain.Song
import dev.taltebex.ui.MainUiState
import dev.taltebex.ui.SearchUiState
import dev.taltebex.ui.common.SkeletonList
import dev.taltebex.ui.common.SongList
import dev.taltebex.ui.common.StateHint

/**
 * onSearchTerm puts a suggestion, history entry or hot keyword in the box and searches it.
 */
@Composable
fun SearchScreen(
    state: MainUiState,
    suggests: List<String>,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onSearchTerm: (String) -> Unit,
    onRemoveHistory: (String) -> Unit,
    onClearHistory: () -> Unit,
    onEnsureHotKeywords: () -> Unit,
    onLoadMore: () -> Unit,
    onPlay: (List<Song>, Int) -> Unit,
    onPlayNext: (Song) -> Unit,
    onAddToQueue: (Song) -> Unit,
    onFavorite: ((Song) -> Unit)? = null,
    onDownload: ((Song) -> Unit)? = null,
) {
    // Only this composable owns the flag. remember keeps it across recompositions but not after
    // the screen leaves composition, so an open dialog is closed when the user comes back.
    var confirmClear by remember { mutableStateOf(false) }
    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition; whether it fetches again is up to the callback.
    LaunchedEffect(Unit) { onEnsureHotKeywords() }
    val search = state.search
    // A refresh keeps showing the previous results under a progress bar.
    val result = (search as? SearchUiState.Loading)?.previous ?: search as? SearchUiState.Result
    // statusBarsPadding keeps the query box clear of the status bar, while the background still
    // fills the area behind it.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
        // The field is controlled: it shows state.query, so a keystroke appears only after
        // onQueryChange has put it back into the state.
        OutlinedTextField(
            value = state.query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = { Text("搜索歌曲,或粘贴 BV / av / b23.tv 链接") },
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
            trailingIcon = {
                if (state.query.isNotEmpty()) {
                    // Clearing goes through onQueryChange like typing. The icon shows only while
                    // the query is not empty.
                    IconButton(onClick = { onQueryChange("") }) { Icon(Icons.Rounded.Close, contentDescription = "清除") }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(50),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        )
        // The bar shows only for a refresh with earlier results. For a first search, result is
        // null and the skeleton below is shown instead.
        if (search is SearchUiState.Loading && result != null) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The order of the branches matters. Suggestions come first and cover everything else; for
        // example, an Error with suggests = ["a"] shows the suggestion row, and the same Error
        // with an empty suggests shows the error hint.
        when {
            // 输入中:提示词盖在其余内容之上,点一条即搜索它
            suggests.isNotEmpty() -> LazyColumn {
                // Suggestion rows have no trailing button; a tap searches that term at once.
                items(suggests) { term -> TermRow(term, Icons.Rounded.Search, { onSearchTerm(term) }) }
            }
            // The hint's action calls onSearch again, so it retries whatever query the state
            // holds.
            search is SearchUiState.Error -> StateHint(Icons.Rounded.CloudOff, "搜索失败", search.message, onAction = onSearch)
            // This branch is reached only for a Loading state with no previous results.
            search is SearchUiState.Loading && result == null -> SkeletonList(8)
            // result is null and search is neither Error nor Loading, so nothing has been searched
            // yet. A scrolling Column composes every history and hot row at once. If both lists
            // are empty, this area stays blank.
            result == null -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                if (state.searchHistory.isNotEmpty()) {
                    Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("搜索历史", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                        // The icon only raises the flag; the history is cleared from the dialog
                        // below.
                        IconButton(onClick = { confirmClear = true }) { Icon(Icons.Rounded.DeleteSweep, contentDescription = "清空搜索历史") }
                    }
                    // Each history row searches its term when tapped.
                    state.searchHistory.forEach { term ->
                        TermRow(term, Icons.Rounded.History, { onSearchTerm(term) }) {
                            // The inner IconButton takes the tap, so removing a term does not also
                            // search it through the row's click.
                            IconButton(onClick = { onRemoveHistory(term) }) { Icon(Icons.Rounded.Close, contentDescription = "删除记录") }
                        }
                    }
                }
                // The section stays hidden until state.hotKeywords is filled, for example after
                // the fetch started above has finished.
                if (state.hotKeywords.isNotEmpty()) {
                    Text("热门搜索", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(16.dp))
                    state.hotKeywords.forEach { term -> TermRow(term, Icons.Rounded.Search, { onSearchTerm(term) }) }
                }
            }
            // Earlier branches leave result non-null here. An empty list gets a hint with no
            // action button.
            result.songs.isEmpty() -> StateHint(Icons.Rounded.SearchOff, "没有找到相关歌曲", "换个关键词试试")
            else -> {
                // Play all uses the same onPlay as a tapped row, with start index 0 and the whole
                // result list.
                TextButton(
                    onClick = { onPlay(result.songs, 0) },
                    modifier = Modifier.padding(horizontal = 8.dp),
                    content = SearchScreenSlots.playAllLabel,
                )
                // During a refresh, result is the previous page, so its hasMore and loadingMore
                // flags are what SongList shows.
                SongList(
                    songs = result.songs,
                    onSongClick = onPlay,
                    currentMediaId = state.player.currentMediaId,
                    isPlaying = state.player.isPlaying,
                    onPlayNext = onPlayNext,
                    onAddToQueue = onAddToQueue,
                    onFavorite = onFavorite,
                    onDownload = onDownload,
                    hasMore = result.hasMore,
                    loadingMore = result.loadingMore,
                    onLoadMore = onLoadMore,
                )
            }
        }
    }
    // The dialog sits outside the Column, so it can show whichever branch is on screen.
    // Dismissing, cancelling and clearing all lower the flag, and clearing calls onClearHistory
    // first.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(
                    onClick = { onClearHistory(); confirmClear = false },
                    content = SearchScreenSlots.clearButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }, content = SearchScreenSlots.cancelButtonText)
            },
            title = SearchScreenSlots.clearHistoryTitle,
        )
    }
}

/** 一行词条:图标、词,以及可选的尾部按钮;整行点击即 [onClick]。 */
@Composable
private fun TermRow(term: String, icon: ImageVector, onClick: () -> Unit, trailing: @Composable () -> Unit = {}) {
    // clickable comes before padding, so the padded area is part of the tap target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description; the term text carries the meaning.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        // weight(1f) gives the text the width left over, so the trailing button stays at the end
        // and a long term is cut to one line with an ellipsis.
        Text(term, Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // By default trailing is empty and draws nothing.
        trailing()
    }
}
