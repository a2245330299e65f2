/*
 * Tests the home screen in two ways. One taps through sources in the composed app and plays a
 * song. The other races a ranking-page load and two source switches against held server replies,
 * checking that late replies never appear under the wrong source.
 */
package dev.taltebex.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.CreationExtras
import dev.taltebex.AppTest
import dev.taltebex.TalteBexApp
import dev.taltebex.onMain
import dev.taltebex.record
import dev.taltebex.settle
import dev.taltebex.until
import dev.taltebex.waitForDescription
import dev.taltebex.waitForText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
class HomeJobTest : AppTest() {
    @Test fun homeShowsEachSourceAndPlaysATappedSong() = withApp {
        // 热歌榜 lists the music ranking by song name.
        waitForText("麦田边的信")
        // Switches to the 热门 source.
        onNodeWithText("热门").performClick()
        waitForText("纸飞机 - 夏日汽水（Live）")
        // Index 0 picks the list row among the nodes with this title.
        onAllNodesWithText("纸飞机 - 夏日汽水（Live）")[0].performClick()
        // The mini player shows the song, playing.
        waitForText("纸飞机 - 夏日汽水（Live）", count = 2)
        // A pause button shows that the song is playing.
        waitForDescription("暂停")
    }

    /** Replies for a source the user has left (a first load, a ranking page) stay out of the list shown. */
    @Test fun loadsThatEndAfterASwitchLeaveTheShownSourceAlone() {
        val vm = MainViewModelFactory(RuntimeEnvironment.getApplication() as TalteBexApp).create(MainViewModel::class, CreationExtras.Empty)
        // The ranking's first page holds 5 songs and reports more pages to come.
        until("ranking") { vm.state.value.homeSongs.size == 5 && vm.state.value.homeHasMore }
        val firstPage = vm.state.value.homeSongs
        val seen = mutableListOf<MainUiState>()
        // Unconfined runs the recording collector right away, so it sees each state the view model
        // emits.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // Records every emitted state into seen.
        scope.record(vm, seen)
        // The stand-in holds every reply until both switches are made.
        synchronized(api) {
            onMain { vm.loadMoreHome() }
            onMain { vm.selectHomeSource(HomeSource.RECOMMEND) }
            onMain { vm.selectHomeSource(HomeSource.POPULAR) }
        }
        until("热门") { vm.state.value.run { homeSource == HomeSource.POPULAR && !homeLoading && homeSongs.isNotEmpty() } }
        // Lets any leftover replies arrive before the recorded states are checked.
        settle()
        val popular = vm.state.value.homeSongs
        scope.cancel()
        // Every recorded POPULAR state shows either no songs or the final popular list, and never
        // ranking or recommend songs.
        assertTrue(synchronized(seen) { seen.filter { it.homeSource == HomeSource.POPULAR }.all { it.homeSongs.isEmpty() || it.homeSongs == popular } })
        // Back on ranking, the first page is unchanged: the late page-2 reply neither appended
        // songs nor cleared homeHasMore.
        onMain { vm.selectHomeSource(HomeSource.RANKING) }
        assertEquals(firstPage, vm.state.value.homeSongs)
        assertTrue(vm.state.value.homeHasMore)
    }
}
