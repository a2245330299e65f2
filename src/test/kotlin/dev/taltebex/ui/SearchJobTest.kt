/*
 * Provides search helpers used by other job tests in this package, such as searchFor and countOf,
 * plus tests for the search tab. The UI tests cover typing suggestions, a confirmed clearing of
 * search history and resolving a short link to its video. One test drives MainViewModel directly,
 * without an activity. It records every state and checks that a next page for the previous keyword
 * never shows as a result once a newer search has started.
 */
package dev.taltebex.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.CreationExtras
import dev.taltebex.AppTest
import dev.taltebex.TalteBexApp
import dev.taltebex.onMain
import dev.taltebex.record
import dev.taltebex.settle
import dev.taltebex.until
import dev.taltebex.waitFor
import dev.taltebex.waitForDescription
import dev.taltebex.waitForText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** Opens a bottom tab. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.openTab(label: String) = onNodeWithText(label).performClick()

/** Opens the search tab and types [query]; searches it unless [submit] is false. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.searchFor(query: String, submit: Boolean = true) {
    openTab("搜索")
    // The tab composes after the click, and onNode needs exactly one text field, so the field must
    // exist before typing.
    waitFor("search box") { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasSetTextAction()).performTextInput(query)
    if (submit) onNode(hasSetTextAction()).performImeAction()
}

/**
 * Counts exact text matches present right now without waiting, so callers wrap it in waitFor when
 * the screen may still change.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.countOf(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().size

@OptIn(ExperimentalTestApi::class)
class SearchJobTest : AppTest() {
    @Test fun keywordSearchListsMatchesAndPlaysOne() = withApp {
        // Not submitted, so the suggestion list shows while typing.
        searchFor("纸飞机", submit = false)
        // The band's name is a suggestion while typing.
        waitFor("suggestion") { countOf("纸飞机乐队") == 1 }
        onNode(hasSetTextAction()).performImeAction()
        waitForText("播放全部")
        // Only in the results: it is not on the home ranking.
        waitForText("纸飞机乐队 排练室日常 Vlog")
        onNodeWithText("纸飞机《旧操场》完整版").performClick()
        waitForText("纸飞机《旧操场》完整版", count = 2)
        waitForDescription("暂停")
    }

    @Test fun historyKeepsTheQueryAndClearingAsksFirst() = withApp {
        searchFor("林间鹿")
        waitForText("播放全部")
        // Clearing the query brings back the history, where the earlier query shows exactly once.
        onNodeWithContentDescription("清除").performClick()
        waitFor("history") { countOf("林间鹿") == 1 }
        onNodeWithContentDescription("清空搜索历史").performClick()
        waitForText("清空搜索历史?")
        // The dialog alone must not clear anything; the entry is still there until 清空 is tapped.
        check(countOf("林间鹿") == 1)
        onNodeWithText("清空").performClick()
        waitFor("history cleared") { countOf("林间鹿") == 0 }
    }

    @Test fun b23LinkResolvesToItsVideo() = withApp {
        searchFor("https://b23.tv/xHq2Rz1")
        waitFor("resolved video") { countOf("【原创】星河旅人") == 1 }
        waitForText("播放全部")
    }

    /** A next page still loading for the last keyword never takes the place of a newer search. */
    @Test fun aLatePageOfTheLastKeywordStaysOutOfANewSearch() {
        // Thirty-five matching videos make the first result report hasMore, so a next page can be
        // requested.
        addVideos(35, "练习曲")
        val vm = MainViewModelFactory(RuntimeEnvironment.getApplication() as TalteBexApp).create(MainViewModel::class, CreationExtras.Empty)
        onMain { vm.onQueryChange("练习曲"); vm.search() }
        until("page 1") { (vm.state.value.search as? SearchUiState.Result)?.hasMore == true }
        val seen = mutableListOf<MainUiState>()
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // From here on, each state the view model emits is appended to seen, so states that last
        // only briefly are caught too.
        scope.record(vm, seen)
        // The stand-in holds its replies until the new search has started.
        synchronized(api) {
            // Both the page request and the new search are started while this thread holds api's
            // monitor.
            onMain { vm.loadMoreSearch() }
            onMain { vm.onQueryChange("林间鹿"); vm.search() }
        }
        until("new result") { (vm.state.value.search as? SearchUiState.Result)?.keyword == "林间鹿" }
        // Gives a late page time to arrive before recording stops.
        settle()
        scope.cancel()
        // Drops the states before the new search first shows Loading; any 练习曲 result after that
        // point would mean the late page replaced the newer search.
        val afterNewSearch = synchronized(seen) { seen.dropWhile { it.search !is SearchUiState.Loading } }
        assertTrue(afterNewSearch.none { (it.search as? SearchUiState.Result)?.keyword == "练习曲" })
    }
}
