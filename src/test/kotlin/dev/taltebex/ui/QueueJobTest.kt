package dev.taltebex.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.CreationExtras
import dev.taltebex.AppTest
import dev.taltebex.TalteBexApp
import dev.taltebex.onMain
import dev.taltebex.until
import dev.taltebex.player.QueueEntry
import dev.taltebex.waitFor
import dev.taltebex.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
class QueueJobTest : AppTest() {
    @Test fun queueDrawerMovesRemovesAndClearsAfterConfirm() = withApp {
        val (first, second, third) = listOf("小满翻唱《麦田边的信》钢琴版", "小满弹唱 晚风与你", "小满的吉他入门第一课")
        searchFor("小满")
        waitForText("播放全部")
        onNodeWithText("播放全部").performClick()
        // Each title shows once in the results; the current one also in the mini player.
        waitFor("first playing") { countOf(first) == 2 }
        onNodeWithContentDescription("播放列表").performClick()
        waitForText("播放队列 (3)")
        // The drawer slides up: wait until it stands still.
        var top = -1f
        waitFor("drawer up") { onNodeWithContentDescription("清空队列").fetchSemanticsNode().boundsInRoot.top.let { (it == top).also { _ -> top = it } } }
        // Third moves above second, then removing the playing first makes the third play.
        onAllNodesWithContentDescription("上移")[2].performClick()
        onAllNodesWithContentDescription("移除")[0].performClick()
        waitFor("third playing") { countOf("播放队列 (2)") == 1 && countOf(third) == 3 && countOf(second) == 2 && countOf(first) == 1 }
        onNodeWithContentDescription("清空队列").performClick()
        waitForText("清空播放队列?")
        check(countOf(third) == 3)
        onNodeWithText("清空").performClick()
        waitFor("queue cleared") { countOf(third) == 1 && countOf("播放队列 (2)") == 0 }
    }

    /** Favouriting queue entries counts only those the site took; an unknown video is left out. */
    @Test fun favouritesFromTheQueueCountTheSongsDone() {
        val app = RuntimeEnvironment.getApplication() as TalteBexApp
        api.cat.account.let { runBlocking { app.authStore.saveCookies(it.sessdata, it.biliJct, it.mid.toString()) } }
        val vm = MainViewModelFactory(app).create(MainViewModel::class, CreationExtras.Empty)
        val entries = listOf("BV1Mm4y1K8tE", "BV1Gk4y1R7aQ", "BV1NoSuch000").map { QueueEntry(it, "t $it", "", null) }
        onMain { vm.favoriteFromQueue(entries, listOf(900002L)) }
        until("notice") { vm.queueNotice.value != null }
        assertEquals("已收藏 2 首 到 1 个歌单", vm.queueNotice.value)
    }
}
