/*
 * Drives the 我的 (profile) screens end to end with Compose UI tests: QR and cookie login, renewing
 * an old session, theme persistence, playback speed, downloads, play history and the about page.
 * Most tests run inside withApp, tap through the UI with the open and playFromHome helpers, then
 * check both the screen and the app's stores reached through activity.app. Some tests call the
 * test server at api.baseUrl directly with OkHttp to see what the site now accepts. Tests that
 * change the shared SettingsStore restore it in a finally block, so later tests start from the
 * default speed.
 */
package dev.taltebex.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import dev.taltebex.AppTest
import dev.taltebex.BuildConfig
import dev.taltebex.MainActivity
import dev.taltebex.TalteBexApp
import dev.taltebex.ui.settings.SettingsStore
import dev.taltebex.ui.theme.ThemeSeed
import dev.taltebex.ui.theme.ThemeStore
import dev.taltebex.waitFor
import dev.taltebex.waitForDescription
import dev.taltebex.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The theme's preferences file, the one that [ThemeStore] keeps. */
private val Context.uiPrefs by preferencesDataStore(name = "ui_prefs")

@OptIn(ExperimentalTestApi::class)
class MineJobTest : AppTest() {
    // Casts the activity's application so tests can reach authStore, themeStore, downloadedStore
    // and playerController; a different application type would throw ClassCastException here.
    private val MainActivity.app get() = application as TalteBexApp

    /** Taps each label (text or description) in turn, the last match when there are several. */
    private fun ComposeUiTest.open(vararg labels: String) = labels.forEach { label ->
        val m = hasText(label) or hasContentDescription(label)
        // Holds the bounds from the previous poll, so the wait passes only when two polls in a row
        // give the same non-null bounds; the first poll always fails because last starts as null.
        var last: Rect? = null
        // Waits until the target stands still (screen transitions and expanding rows are done).
        waitFor(label) { onAllNodes(m).fetchSemanticsNodes().lastOrNull()?.boundsInRoot.let { b -> (b != null && b == last).also { last = b } } }
        // The last match is clicked, so in open("更多", "删除", "删除") the second 删除 tap goes to the
        // later of the two nodes carrying that label.
        onAllNodes(m).onLast().performClick()
    }

    // Starts playback from the 热门 list: it waits for 麦田边的信 to show that home has loaded, taps the
    // first node with the title, then waits for a second copy of the title, such as the mini
    // player's.
    private fun ComposeUiTest.playFromHome(title: String) {
        waitForText("麦田边的信")
        onNodeWithText("热门").performClick()
        waitForText(title)
        onAllNodesWithText(title)[0].performClick()
        waitForText(title, count = 2)
    }

    @Test fun qrLoginShowsTheAccountAndLogoutReturnsToTheChoice() = withApp {
        open("我的", "扫码登录")
        waitForDescription("登录二维码")
        // The scan: read the code off the screen (once the splash has faded) and open its URL.
        var url: String? = null
        // QRCodeReader.decode throws while the code is not yet readable, and runCatching turns
        // that into null, so the wait keeps capturing and retrying until a URL comes out.
        waitFor("QR code") {
            val img = onNodeWithContentDescription("登录二维码").captureToImage().toAwtImage()
            val px = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
            url = runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(img.width, img.height, px)))).text }.getOrNull()
            url != null
        }
        // Fetching the decoded URL plays the part of the phone's scan; the response is only
        // closed, not read.
        OkHttpClient().newCall(Request.Builder().url(url!!).build()).execute().close()
        waitForText("听歌的猫")
        waitForText("Lv5 · 硬币 88.5")
        onNodeWithText("年度大会员").assertExists()
        open("退出登录", "退出")
        waitForText("扫码登录")
    }

    // Precondition: the 我的 page is open so that Cookie 登录 is visible. onNode needs exactly one
    // text field, so the wait first makes sure the field exists.
    private fun ComposeUiTest.cookieLogin(cookie: String) {
        open("Cookie 登录")
        waitFor { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasSetTextAction()).performTextInput(cookie)
        onNodeWithText("登录").performClick()
    }

    /** Each login, also after a logout, shows the profile; a refused cookie stays logged out with the message. */
    @Test fun cookieLoginWithAPastedCookie() = withApp { activity ->
        open("我的")
        // Two rounds show that logging in again after a logout still works.
        repeat(2) {
            cookieLogin("SESSDATA=4242-cat-sessdata; bili_jct=cat-csrf-4242; DedeUserID=4242")
            waitForText("听歌的猫")
            waitForText("Lv5 · 硬币 88.5")
            open("退出登录", "退出")
        }
        cookieLogin("SESSDATA=no-such-session; bili_jct=x; DedeUserID=7")
        waitForText("Cookie 无效或已过期")
        // Checks the auth store as well as the screen, so a stale profile view cannot hide a
        // stored login.
        assertEquals(false, activity.app.authStore.state.value.isLoggedIn)
        onNodeWithText("退出登录").assertDoesNotExist()
    }

    /** A saved session that the site finds old is renewed once 我的 opens: new SESSDATA, the old one refused. */
    @Test fun anOldSessionIsRenewed() = withApp { activity ->
        val auth = activity.app.authStore
        // Unlike the other saved sessions, this one is given a fourth value, which the renewal
        // needs.
        runBlocking { auth.saveCookies("4242-cat-sessdata", "cat-csrf-4242", "4242", "cat-refresh-4242") }
        open("我的")
        // Renewal is observed in the store: sessData must be non-null and differ from the value
        // saved above.
        waitFor("renewal") { auth.state.value.sessData.let { it != null && it != "4242-cat-sessdata" } }
        waitForText("听歌的猫")
        val nav = Request.Builder().url("${api.baseUrl}/x/web-interface/nav").header("Host", "api.bilibili.com").header("Cookie", "SESSDATA=4242-cat-sessdata").build()
        // body!! fails the test on an empty body, and use closes the response even when parsing
        // throws.
        assertEquals(-101, OkHttpClient().newCall(nav).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject["code"]!!.jsonPrimitive.int })
    }

    @Test fun themeChangePersistsAcrossARestart() = withApp { activity ->
        open("我的")
        waitForDescription("玫瑰")
        // onNode needs exactly one toggleable node on the page; the wait at the end expects dark
        // to be false after this tap.
        onNode(isToggleable()).performClick()
        onNodeWithContentDescription("玫瑰").performClick()
        val store = activity.app.themeStore
        waitFor { store.state.value.let { !it.dark && it.seed == ThemeSeed.ROSE } }
        // A fresh ThemeStore loading from the same application plays the part of a restart.
        val reloaded = ThemeStore(activity.app).also { runBlocking { it.load() } }.state.value
        assertEquals(ThemeStore.ThemeState(dark = false, seed = ThemeSeed.ROSE), reloaded)
    }

    /** A theme_mode from an older version is read once; a later choice then comes back after a restart. */
    @Test fun anOldThemeModeGivesWayToLaterChoices() {
        val app = RuntimeEnvironment.getApplication() as TalteBexApp
        // Writes the older key into ui_prefs, the same file the top-level delegate names, before
        // any ThemeStore reads it.
        runBlocking { app.uiPrefs.edit { it[stringPreferencesKey("theme_mode")] = "CREAM" } }
        val store = ThemeStore(app).also { runBlocking { it.load() } }
        assertEquals(ThemeStore.ThemeState(dark = false, seed = ThemeSeed.CREAM), store.state.value)
        // After this call, a reload must keep seed CREAM with dark true. That shows the choice was
        // saved and that reading the old key does not undo it.
        runBlocking { store.setDark(true) }
        val reloaded = ThemeStore(app).also { runBlocking { it.load() } }.state.value
        assertEquals(ThemeStore.ThemeState(dark = true, seed = ThemeSeed.CREAM), reloaded)
    }

    @Test fun speedSettingReachesTheStoreAndThePlayer() = withApp { activity ->
        try {
            playFromHome("纸飞机 - 夏日汽水（Live）")
            waitForDescription("暂停")
            open("我的", "播放设置", "倍速播放", "1.5x")
        open("1.5x")
            waitFor { SettingsStore.state.value.playbackSpeed == 1.5f }
            // The player's position now moves 1.5 times as fast as the clock.
            val player = activity.app.playerController
            val (p0, t0) = player.currentPosition() to SystemClock.elapsedRealtime()
            waitFor { SystemClock.elapsedRealtime() - t0 >= 2000 }
            // Position change divided by elapsed time, with a tolerance of 0.1: for example, 3000
            // ms of track over 2000 ms of clock gives 1.5.
            assertEquals(1.5, (player.currentPosition() - p0).toDouble() / (SystemClock.elapsedRealtime() - t0), 0.1)
        } finally {
            // Restores the global speed even when an assertion fails, so later tests play at 1x.
            SettingsStore.setPlaybackSpeed(1f) {}
        }
    }

    /** 麦田边的信 from its home row's menu; it downloads, the batch summary shows and its task goes. */
    @Test fun aDownloadedSongShowsOfflineAndDeletingRemovesItsFile() = withApp { activity ->
        fun download() {
            var last: Rect? = null
            // The same stand-still check as open, applied to the first 更多 button, because the home
            // rows may still be moving.
            waitFor("home rows") { onAllNodesWithContentDescription("更多").fetchSemanticsNodes().firstOrNull()?.boundsInRoot.let { b -> (b != null && b == last).also { last = b } } }
            onAllNodesWithContentDescription("更多")[0].performClick()
            // The menu is a popup that takes a moment to settle; its item is clicked through its action.
            waitFor("menu") { onAllNodesWithText("下载").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("下载").performSemanticsAction(SemanticsActions.OnClick)
        }
        download()
        val store = activity.app.downloadedStore
        waitFor { store.state.value.isNotEmpty() }
        // single() fails if the store holds anything other than exactly one track.
        val track = store.state.value.single()
        waitForText("下载完成")
        // The file is taken before deletion so that its absence can be checked afterwards; !!
        // fails if the store has no file for the track.
        val file = store.fileOf(track)!!
        open("我的", "已下载")
        waitForText("已下载 (1)")
        waitForText(track.title)
        waitFor("task panel empty") { onAllNodesWithText("下载中", substring = true).fetchSemanticsNodes().isEmpty() }
        open("更多", "删除", "删除")
        waitForText("还没有下载")
        assertEquals(false, file.exists())
        // Deleted, it downloads again.
        open("首页")
        // Waits until the empty downloads page is gone, so download() looks for 更多 on the home
        // rows.
        waitFor("home in front") { onAllNodesWithText("还没有下载").fetchSemanticsNodes().isEmpty() }
        download()
        // Matched by bvid rather than equality, since the new entry need not be the same object.
        waitFor("downloaded again") { store.state.value.any { it.bvid == track.bvid } }
    }

    @Test fun playedSongsShowInPlayHistoryAndPlayFromThere() = withApp {
        playFromHome("纸飞机 - 夏日汽水（Live）")
        open("雨天的便利店（Lo-fi）")
        waitForText("雨天的便利店（Lo-fi）", count = 2)
        open("我的", "播放历史")
        waitForText("纸飞机 - 夏日汽水（Live）")
        open("纸飞机 - 夏日汽水（Live）")
        // The mini player moves from the last song to the tapped one.
        fun count(t: String) = onAllNodesWithText(t, substring = true).fetchSemanticsNodes().size
        // The substring count in a worked case: the tapped song shows twice (history row and mini
        // player), and the previous song once (its history row only).
        waitFor { count("雨天的便利店（Lo-fi）") == 1 && count("纸飞机 - 夏日汽水（Live）") == 2 }
    }

    @Test fun aboutShowsTheVersion() = withApp {
        open("我的", "关于")
        waitForText("版本 0.2.9")
        onNodeWithText(BuildConfig.APP_NAME).assertExists()
    }
}
