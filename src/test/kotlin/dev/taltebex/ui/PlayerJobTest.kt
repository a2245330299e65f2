package dev.taltebex.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.ViewModelProvider
import dev.taltebex.AppTest
import dev.taltebex.TalteBexApp
import dev.taltebex.ui.settings.SettingsStore
import dev.taltebex.waitFor
import dev.taltebex.waitForDescription
import dev.taltebex.waitForText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Test

/** A song with CC subtitles (four lines, from 1.0 s, 6.5 s, 12.0 s, 18.5 s) and two hot replies. */
private const val MIST = "夜航船《雾中灯塔》MV"

@OptIn(ExperimentalTestApi::class)
class PlayerJobTest : AppTest() {
    /** Plays [MIST] from the home carousel (热门) and opens the player page from the mini player. */
    private fun ComposeUiTest.openPlayer() {
        waitForText("热门")
        onNodeWithText("热门").performClick()
        waitForDescription("播放$MIST")
        onNodeWithContentDescription("播放$MIST").performClick()
        waitForDescription("展开播放页")
        onNodeWithContentDescription("展开播放页").performClick()
        waitForDescription("收起播放页")
    }

    /** The playing line is drawn bold while the lyrics follow playback. */
    private fun ComposeUiTest.isActive(line: String): Boolean {
        val layout = mutableListOf<TextLayoutResult>()
        onNodeWithText(line).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action?.invoke(layout)
        return layout.firstOrNull()?.layoutInput?.style?.fontWeight == FontWeight.Bold
    }

    @Test fun subtitlesShowAndTheOffsetShiftsTheActiveLine() = withApp { activity ->
        openPlayer()
        waitForText("雾里有一座灯塔")
        waitForDescription("暂停")
        onAllNodesWithContentDescription("暂停").onLast().performClick()
        // Tapping a line seeks to it (6.5 s); paused, the position stays there.
        onNodeWithText("它只为迷路的人亮").performClick()
        waitFor("second line active") { isActive("它只为迷路的人亮") }
        // Half a second later lyrics put that line at 7.0 s, so the first one plays again.
        onNodeWithContentDescription("歌词延后").performClick()
        waitFor("first line active") { isActive("雾里有一座灯塔") }
        waitForText("+0.5s")
        // Lines moved before the start and back, or against the ten-second limit and back, keep their times.
        val vm = ViewModelProvider.create(activity, MainViewModelFactory(activity.application as TalteBexApp))[MainViewModel::class]
        fun firstLineMs() = (vm.state.value.lyric as LyricUiState.Ready).lines.first().timeMs
        repeat(5) { onNodeWithContentDescription("歌词提前").performClick() }
        repeat(4) { onNodeWithContentDescription("歌词延后").performClick() }
        waitForText("+0.0s")
        assertEquals(1_000L, firstLineMs())
        vm.adjustLyricOffset(20_000)
        assertEquals(11_000L, firstLineMs())
        vm.adjustLyricOffset(-10_000)
        assertEquals(1_000L, firstLineMs())
    }

    @Test fun pickingAnotherLyricSourceReplacesTheLines() = withApp {
        openPlayer()
        waitForText("雾里有一座灯塔")
        onNodeWithContentDescription("换歌词").performClick()
        // The song's own candidates come first: its CC subtitles.
        waitForText("哔哩哔哩 · CC字幕")
        onNode(hasSetTextAction()).performTextReplacement("麦田边的信")
        onNodeWithContentDescription("搜索歌词").performClick()
        waitForText("麦田边的信 / 小满同学")
        onNodeWithText("麦田边的信 / 小满同学").performClick()
        waitForText("麦田边有一封没寄出的信")
        check(onAllNodesWithText("雾里有一座灯塔").fetchSemanticsNodes().isEmpty())
        // A longer lyric next: a drag to its last line, past the first lyric's length, selects that line.
        onNodeWithContentDescription("换歌词").performClick()
        waitFor("search box") { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasSetTextAction()).performTextReplacement("星河旅人")
        onNodeWithContentDescription("搜索歌词").performClick()
        waitForText("星河旅人 / 林间鹿")
        onNodeWithText("星河旅人 / 林间鹿").performClick()
        waitForText("星河旅人 走过春秋")
        val list = onNode(hasScrollAction() and hasAnyDescendant(hasText("星河旅人 走过春秋")))
        fun frames() { var n = 0; waitFor { ++n > 3 } }
        list.performTouchInput { down(bottomCenter - Offset(0f, 2f)) }
        repeat(12) { list.performTouchInput { moveBy(Offset(0f, -50f)) }; frames() }
        list.performTouchInput { up() }
        waitForDescription("从此句播放")
        // The marker that follows the drag fades; the selected row keeps its time.
        waitFor("row 00:31") { countOf("00:31") == 1 }
    }

    @Test fun hotRepliesShowAndALikeIsSentAndShown() = withApp { activity ->
        val auth = (activity.application as TalteBexApp).authStore
        runBlocking { auth.saveCookies("4242-cat-sessdata", "cat-csrf-4242", "4242") }
        try {
            openPlayer()
            // By default they fly over the cover; the list mode (a playback setting) lists them.
            waitForText("凌晨开车听这首刚刚好")
            SettingsStore.setDanmakuMode(1)
            waitForDescription("热评")
            waitForText("雾里有一座灯塔")
            onNodeWithContentDescription("热评").performClick()
            waitForText("凌晨开车听这首刚刚好")
            // A drawer over the page: the lyrics stay behind it. It slides up: wait until it stands still.
            onNodeWithText("雾里有一座灯塔").assertExists()
            var top = -1f
            waitFor("drawer up") { onAllNodesWithContentDescription("点赞")[0].fetchSemanticsNode().boundsInRoot.top.let { (it == top).also { _ -> top = it } } }
            onAllNodesWithContentDescription("点赞")[0].performClick()
            waitForText("578")
            waitForDescription("取消点赞")
        } finally {
            SettingsStore.setDanmakuMode(0)
            runBlocking { auth.logout() }
        }
    }

    @Test fun theHeartFavouritesThenUnfavouritesEverywhere() = withApp { activity ->
        val auth = (activity.application as TalteBexApp).authStore
        runBlocking { auth.saveCookies("4242-cat-sessdata", "cat-csrf-4242", "4242") }
        fun inFolders() = synchronized(api) { api.cat.folders.count { "BV1Mm4y1K8tE" in it.medias } }
        try {
            openPlayer()
            val before = inFolders()
            onNodeWithContentDescription("收藏").performClick()
            waitForText("通勤路上")
            onNodeWithText("通勤路上").performClick()
            waitFor("favourited") { inFolders() == before + 1 }
            onNodeWithText("完成").performClick()
            waitForDescription("取消收藏")
            onNodeWithContentDescription("取消收藏").performClick()
            waitFor("gone from every folder") { inFolders() == 0 }
            waitForDescription("收藏")
        } finally {
            runBlocking { auth.logout() }
        }
    }

    @Test fun theMvToggleSwitchesTheSourceAndBack() = withApp {
        openPlayer()
        onNodeWithContentDescription("MV").performClick()
        waitForText("MV 1280×720")
        onNodeWithContentDescription("关闭 MV").performClick()
        waitFor("audio again") { onAllNodesWithText("MV 1280×720").fetchSemanticsNodes().isEmpty() }
        waitForDescription("MV")
    }

    /**
     * The view model's timer counts on Dispatchers.Main: with a test dispatcher there it runs on the
     * test clock (which the UI test shares). Main goes back before the test winds down, or the
     * app's polling loops would keep that clock busy for ever.
     */
    @Test fun aSleepTimerStopsPlaybackWhenItRunsOut() {
        val main = UnconfinedTestDispatcher()
        Dispatchers.setMain(main)
        try {
            withApp {
                try {
                    openPlayer()
                    waitForDescription("暂停")
                    onNodeWithText("定时").performClick()
                    waitForText("15 分钟后停止")
                    // The menu is a popup that takes a moment to settle; its item is clicked through its action.
                    onNodeWithText("15 分钟后停止").performSemanticsAction(SemanticsActions.OnClick)
                    waitForText("15 分钟")
                    main.scheduler.advanceTimeBy(14 * 60_000L)
                    waitForText("1 分钟")
                    main.scheduler.advanceTimeBy(60_000L)
                    waitFor("paused") { onAllNodesWithContentDescription("暂停").fetchSemanticsNodes().isEmpty() }
                    waitForText("定时")
                } finally {
                    Dispatchers.resetMain()
                }
            }
        } finally {
            Dispatchers.resetMain()
        }
    }
}
