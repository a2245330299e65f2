/*
 * UI tests of the library tab in the composed app, driven by Compose test helpers over the web API
 * server. They cover local playlists, favourite folders and the favourite picker, collections
 * added by link, and batch favouriting. Several tests hold the api object's monitor, so server
 * replies wait while the UI keeps acting, and some stop and restart the server to force failures.
 * Tests that need an account write the server's cat account cookies straight into the app's
 * AuthStore.
 */
package dev.taltebex.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import dev.taltebex.AppTest
import dev.taltebex.MainActivity
import dev.taltebex.onMain
import dev.taltebex.until
import dev.taltebex.waitFor
import dev.taltebex.waitForDescription
import dev.taltebex.waitForText
import androidx.compose.ui.test.SemanticsNodeInteraction
import dev.taltebex.ui.library.FolderContentViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import webapi.WebApi
import dev.taltebex.TalteBexApp as App

@OptIn(ExperimentalTestApi::class)
class LibraryJobTest : AppTest() {
    /**
     * Clicks on the UI thread (navigation's back-stack lifecycles insist on it), then lets the
     * screen transitions end so the next click lands on the screen in front.
     */
    private fun ComposeUiTest.tap(node: SemanticsNodeInteraction) {
        // Waits until the node exists before clicking it.
        waitFor { runCatching { node.fetchSemanticsNode() }.isSuccess }
        runOnUiThread { node.performClick() }
        var frames = 0
        // waitFor re-runs its check until the check holds, so this passes after 16 rounds, giving
        // the transition time to finish.
        waitFor { ++frames > 16 }
    }

    private fun ComposeUiTest.login(activity: MainActivity) = api.cat.account.let {
        // Only the three cookie values are saved, so the account is signed in without going
        // through the QR flow.
        runBlocking { (activity.application as App).authStore.saveCookies(it.sessdata, it.biliJct, it.mid.toString()) }
    }

    /**
     * Requiring a click action picks the tab itself rather than any other text that reads 歌单.
     */
    private fun ComposeUiTest.openTab() = tap(onNode(hasText("歌单") and hasClickAction()))
    private fun ComposeUiTest.click(text: String) = tap(onNodeWithText(text))
    /**
     * Passes once no node shows the text at all.
     */
    private fun ComposeUiTest.gone(text: String) = waitFor("no \"$text\"") { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** The row menu of [title] (a playlist or song row). */
    private fun ComposeUiTest.menuOf(title: String) =
        tap(onNode(hasContentDescription("更多") and hasAnyAncestor(hasText(title, substring = true))))

    /**
     * field counts the text inputs on screen in order: 0 is the first and 1 the second.
     */
    private fun ComposeUiTest.type(text: String, field: Int = 0) = onAllNodes(hasSetTextAction())[field].performTextInput(text)
    /**
     * Reads the server's folder under its lock and returns a copy, so the list does not change
     * while the test checks it.
     */
    private fun medias(folderId: Long) = synchronized(api) { api.cat.folders.first { it.id == folderId }.medias.toList() }

    /** A fresh stand-in after [WebApi.stop]: requests fail while it is down. */
    private fun restartApi() {
        // The new server has a new base URL, so the property is set again for later requests.
        api = WebApi.start()
        System.setProperty("taltebex.api", api.baseUrl)
    }

    /** Opens the picker for the 雾中灯塔 MV from the 深夜电台 folder's page. */
    private fun ComposeUiTest.openPicker(activity: MainActivity) {
        login(activity)
        openTab()
        click("深夜电台")
        menuOf("夜航船《雾中灯塔》MV")
        click("收藏")
        waitForText("通勤路上")
    }

    @Test fun localPlaylistIsCreatedFilledOpenedPlayedAndDeleted() = withApp { activity ->
        login(activity)
        openTab()
        waitForText("默认收藏夹")
        tap(onNodeWithContentDescription("新建"))
        click("新建歌单")
        type("跑步")
        click("创建")
        // A new local playlist shows 0 songs.
        waitForText("0 首")
        // A song joins it through the picker, from a folder's page.
        click("深夜电台")
        menuOf("夜航船《雾中灯塔》MV")
        click("收藏")
        waitForText("收藏到")
        // Ticking the playlist in the picker adds the song right away, and the picker shows 1 首.
        click("跑步")
        waitForText("1 首")
        click("完成")
        // Index 0 picks the first back button among those on screen.
        tap(onAllNodesWithContentDescription("返回")[0])
        click("跑步")
        waitForText("本地歌单 · 1 首")
        click("播放全部")
        // The title twice means the page row plus the mini player.
        waitForText("夜航船《雾中灯塔》MV", count = 2)
        waitForDescription("暂停")
        tap(onAllNodesWithContentDescription("返回")[0])
        // The playing badge shows on the playlist row.
        waitForText("正在播放")
        menuOf("跑步")
        click("删除歌单")
        // The second 删除 confirms the dialog.
        click("删除")
        gone("跑步")
    }

    @Test fun pickerAddsASongToAFolderThatThenListsIt() = withApp { activity ->
        openPicker(activity)
        click("通勤路上")
        // The server folder already holds the song after the tick, before 完成 is pressed.
        waitFor("the stand-in's folder") { "BV1Mm4y1K8tE" in medias(900002) }
        click("完成")
        // The song already sits in 深夜电台, so adding it to 通勤路上 makes 2 folders.
        waitForText("已收藏到 2 个收藏夹")
        tap(onAllNodesWithContentDescription("返回")[0])
        click("通勤路上")
        // The folder's three songs plus the new one make 4.
        waitForText("收藏夹 · 4 首")
        waitForText("夜航船《雾中灯塔》MV")
    }

    /** Ticks still being saved when 完成 is pressed are saved, and then counted. */
    @Test fun pickerConfirmedWhileTicksAreSavingKeepsThem() = withApp { activity ->
        openPicker(activity)
        // The stand-in holds its replies until the dialog has been confirmed.
        synchronized(api) {
            click("通勤路上")
            click("默认收藏夹")
            click("完成")
        }
        waitFor("both folders") { "BV1Mm4y1K8tE" in medias(900002) && "BV1Mm4y1K8tE" in medias(900001) }
        // 深夜电台, 通勤路上 and 默认收藏夹 make 3.
        waitForText("已收藏到 3 个收藏夹")
    }

    /** A folder that could not be created shows why; once a retry works, the list is back with it. */
    @Test fun pickerListsTheFoldersAgainWhenACreateWorksAfterAFailure() = withApp { activity ->
        openPicker(activity)
        click("新建收藏夹")
        type("练琴")
        api.stop()
        click("建")
        // With the server down the create fails and the picker shows 加载失败.
        waitForText("加载失败")
        restartApi()
        click("建")
        waitForText("练琴")
        // The folders listed before the failure are shown again.
        onNodeWithText("通勤路上").assertExists()
    }

    /** Songs removed from a folder while its other pages load, for the list or for playing, stay removed. */
    @Test fun songsRemovedWhileTheFolderLoadsStayGone() {
        val app = RuntimeEnvironment.getApplication() as App
        // Signs in by saving the cookies directly; this test uses no UI.
        api.cat.account.let { runBlocking { app.authStore.saveCookies(it.sessdata, it.biliJct, it.mid.toString()) } }
        // Twenty-two extra videos make the folder run past its first page.
        val extra = addVideos(22, "练习曲")
        synchronized(api) { api.cat.folders.first { it.id == 900003L }.medias += extra }
        // Runs the same race twice, once filling through loadAll and once through playWithFill.
        listOf<(FolderContentViewModel) -> Unit>({ it.loadAll() }, { it.playWithFill(0, { _, _ -> }) }).forEach { fill ->
            val vm = FolderContentViewModel(app.favoriteRepository, 900003, app.playerController)
            // The first page has loaded and more pages remain.
            until("page 1") { !vm.state.value.loading && vm.state.value.hasMore }
            val gone = vm.state.value.songs[1].bvid
            // Both the fill and the removal are posted while replies are held, so the removal
            // happens before the later pages arrive.
            synchronized(api) {
                onMain { fill(vm) }
                onMain { vm.removeFromFolder(vm.state.value.songs[1]) }
            }
            // Waits until the fill has ended and the last extra video is listed.
            until("page 2") { !vm.loadingAll.value && extra.last() in vm.state.value.songs.map { it.bvid } }
            // Later pages must not bring back the removed song.
            assertFalse(gone in vm.state.value.songs.map { it.bvid })
        }
    }

    @Test fun folderIsCreatedWithIntroAndDeleted() = withApp { activity ->
        login(activity)
        openTab()
        waitForText("默认收藏夹")
        // With the stand-in down the creation fails, and the reason stays on the screen.
        tap(onAllNodesWithText("新建收藏夹")[0])
        type("练琴")
        api.stop()
        click("创建")
        // The failure message stays on the screen.
        waitForText("创建收藏夹失败")
        restartApi()
        tap(onAllNodesWithText("新建收藏夹")[0])
        type("练琴")
        // The second text field takes the intro.
        type("每天半小时", field = 1)
        click("创建")
        waitForText("练琴")
        // The server stored the intro with the folder.
        check(synchronized(api) { api.cat.folders.single { it.title == "练琴" }.intro } == "每天半小时")
        menuOf("练琴")
        click("删除收藏夹")
        click("删除")
        gone("练琴")
        check(synchronized(api) { api.cat.folders.none { it.title == "练琴" } })
    }

    @Test fun collectionAddedByLinkOpensPlaysAndIsUnsubscribed() = withApp {
        openTab()
        // Signed out, the tab shows 去登录, yet a collection can still be added by link.
        waitForText("去登录")
        tap(onAllNodesWithText("添加合集")[0])
        type("https://space.bilibili.com/3002/lists/50002?type=season")
        click("添加")
        waitForText("纸飞机现场集")
        click("纸飞机现场集")
        waitForText("合集 · 共 3 个视频")
        click("播放全部")
        waitForText("纸飞机 - 夏日汽水（Live）", count = 2)
        tap(onAllNodesWithContentDescription("返回")[0])
        // The badge follows the key the play marked.
        waitForText("正在播放")
        menuOf("纸飞机现场集")
        click("取消订阅")
        // The second 取消订阅 confirms the dialog.
        click("取消订阅")
        gone("纸飞机现场集")
    }

    @Test fun batchFavouriteAddsTheTickedSongsToTheChosenFolder() = withApp { activity ->
        login(activity)
        openTab()
        click("林间鹿原创合集")
        waitForText("【古风】长安月下")
        // The first 更多 opens the menu that offers 多选.
        tap(onAllNodesWithContentDescription("更多")[0])
        click("多选")
        click("【原创】星河旅人")
        click("【古风】长安月下")
        click("收藏")
        // The header counts the two ticked songs.
        waitForText("收藏 2 首到")
        click("深夜电台")
        click("确定")
        gone("收藏 2 首到")
        waitFor("both songs in the folder") { medias(900003).containsAll(listOf("BV1Gk4y1R7aQ", "BV1Hv4y1E9pD")) }
        // The summary reports 2 songs added to 1 folder.
        waitForText("已收藏 2 首 到 1 个歌单")
    }
}
