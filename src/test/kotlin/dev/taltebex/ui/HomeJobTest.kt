package dev.taltebex.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.taltebex.AppTest
import dev.taltebex.waitForDescription
import dev.taltebex.waitForText
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class HomeJobTest : AppTest() {
    @Test fun homeShowsEachSourceAndPlaysATappedSong() = withApp {
        // 热歌榜 lists the music ranking by song name.
        waitForText("麦田边的信")
        onNodeWithText("热门").performClick()
        waitForText("纸飞机 - 夏日汽水（Live）")
        onAllNodesWithText("纸飞机 - 夏日汽水（Live）")[0].performClick()
        // The mini player shows the song, playing.
        waitForText("纸飞机 - 夏日汽水（Live）", count = 2)
        waitForDescription("暂停")
    }
}
