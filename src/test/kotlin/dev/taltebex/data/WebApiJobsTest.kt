/*
 * Runs the app's repositories and account helpers against a WebApi server started fresh for each
 * test. start() and stop() bracket every test, and stop() also resets the BiliHttp cookie, the VIP
 * flag and the quality setting, because those objects outlive a single test. signIn goes through
 * the QR login flow and puts the resulting cookie into BiliHttp. The signed-in calls used here
 * (history, likes, favourites, followed seasons and the profile) need that cookie.
 */
package dev.taltebex.data

import android.app.Application
import dev.taltebex.data.auth.AuthStore
import dev.taltebex.data.auth.CookieRefresh
import dev.taltebex.data.auth.QrLogin
import dev.taltebex.data.lyric.LyricLine
import dev.taltebex.data.lyric.LyricRepository
import dev.taltebex.domain.NotLoggedInException
import dev.taltebex.domain.Song
import dev.taltebex.ui.settings.SettingsStore
import dev.taltebex.ui.settings.SettingsStore.Quality
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import webapi.WebApi

/** The app's repositories and stores against the web API stand-in, reached through the taltebex.api setting. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebApiJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var api: WebApi
    /**
     * BiliSongRepository is an object, so every test shares the same instance.
     */
    private val repo = BiliSongRepository

    @Before fun start() {
        api = WebApi.start()
        // Set before the first request, so that every call in the test reaches this server.
        System.setProperty("taltebex.api", api.baseUrl)
        SettingsStore.init(app)
    }

    @After fun stop() {
        System.clearProperty("taltebex.api")
        api.stop()
        // Clears the signed-in state that signIn or a test left in BiliHttp, so the next test
        // starts logged out and without VIP.
        BiliHttp.authCookie = null
        BiliHttp.vipAccount = false
        SettingsStore.setQuality(Quality.LOSSLESS)
    }

    /** QR sign-in as the login screen does it; opening the QR URL is the scan. */
    private suspend fun signIn(store: AuthStore = AuthStore(app)): AuthStore {
        val qr = QrLogin.generate()
        // Before the QR URL has been opened, polling reports Waiting.
        assertEquals(QrLogin.PollResult.Waiting, QrLogin.poll(qr.key))
        // The response is closed straight away; requesting the URL is all that is needed.
        OkHttpClient().newCall(Request.Builder().url(qr.url).build()).execute().close()
        // The cast fails the test unless the poll succeeded after the scan.
        val r = QrLogin.poll(qr.key) as QrLogin.PollResult.Success
        store.saveCookies(r.sessData, r.biliJct, r.dedeUserId, r.acTimeValue)
        // Later repository calls send this header, which makes them signed in.
        BiliHttp.authCookie = store.state.value.cookieHeader()
        // A key that has already completed a login polls as Expired from then on.
        assertEquals(QrLogin.PollResult.Expired, QrLogin.poll(qr.key))
        return store
    }

    @Test fun searchByKeywordBvLinkAndShortLink() = runBlocking {
        val page = repo.search("纸飞机", 1)
        assertEquals(listOf("纸飞机 - 夏日汽水（Live）", "纸飞机《旧操场》完整版", "纸飞机乐队 排练室日常 Vlog"), page.items.map { it.title })
        // Search results carry the duration in seconds, 187 for the first hit.
        assertEquals(187L, page.items[0].durationSec)
        assertFalse(page.hasMore)
        // A BV id inside a full video link is found amid surrounding text.
        assertEquals("【原创】星河旅人", repo.resolveDirect("看这个 https://www.bilibili.com/video/BV1Gk4y1R7aQ/")?.title)
        // A short link is followed to the BV id it points at.
        assertEquals("BV1Ks4y1W6gB", repo.resolveDirect("【旧操场】 https://b23.tv/k9TzW3p")?.bvid)
        // A bare av number resolves too.
        assertEquals("林间鹿", repo.resolveDirect("av170009")?.artist)
        assertTrue("星河旅人" in repo.suggest("星河"))
    }

    @Test fun homeSources() = runBlocking {
        assertEquals(listOf("星河旅人", "夏日汽水"), repo.getRanking().take(2).map { it.title })
        // The ranking's second page has 5 songs and the third is empty, which marks the end of the
        // list.
        assertEquals(listOf(5, 0), listOf(repo.getRankingPage(2).size, repo.getRankingPage(3).size))
        val feed = repo.getRecommend()
        assertEquals(12, feed.size)
        // Two calls to the recommend feed return different lists.
        assertNotEquals(feed, repo.getRecommend())
        val popular = repo.getPopular(1)
        assertEquals("BV1Gk4y1R7aQ" to false, popular.items[0].bvid to popular.hasMore)
        assertEquals("BV1Mm4y1K8tE", repo.getMusicRanking()[1].bvid)
        // History needs an account; before signIn the call fails with NotLoggedInException.
        assertTrue(runCatching { repo.getHistory() }.exceptionOrNull() is NotLoggedInException)
        signIn()
        val history = repo.getHistory()
        // Resume positions come back in milliseconds, with 0 for entries that have none.
        assertEquals(listOf(95_000L, 0L, 0L, 120_000L), history.map { it.resumePositionMs })
        assertEquals("BV1Rb4y1A2nS", history[0].bvid)
    }

    @Test fun audioUrlFollowsQualityAndAccount() = runBlocking {
        val bvid = "BV1Gk4y1R7aQ"
        // With LOW quality the first URL points at a specific media path on the server, and a
        // second URL is returned alongside it.
        SettingsStore.setQuality(Quality.LOW)
        val urls = repo.audioUrlsBlocking(bvid)
        assertTrue(urls[0].startsWith(api.baseUrl + "/media/270001/30216-"))
        assertEquals(2, urls.size)
        SettingsStore.setQuality(Quality.LOSSLESS)
        // LOSSLESS without an account selects a different stream from the one chosen after signing
        // in with the VIP flag set.
        assertTrue("/30280-" in repo.audioUrlBlocking(bvid))
        signIn()
        BiliHttp.vipAccount = true
        assertTrue("/30251-" in repo.audioUrlBlocking(bvid))
        // Video URLs need the cid that viewCidBlocking looks up for the BV id.
        assertTrue("/80-avc1" in repo.videoUrlsBlocking(bvid, repo.viewCidBlocking(bvid))[0])
    }

    @Test fun lyricsFallFromNeteaseToLrclibToSubtitles() = runBlocking {
        val lyrics = LyricRepository()
        // The first line carries its translation alongside the original text.
        assertEquals(LyricLine(1000, "夜色把小路轻轻铺开", "Night lays the path out gently"),
            lyrics.fetch("BV1Gk4y1R7aQ", "【原创】星河旅人", "林间鹿", 214)[0])
        assertEquals("打开一瓶夏天的汽水", lyrics.fetch("BV1Pz4y1c7Xw", "纸飞机 - 夏日汽水（Live）", "纸飞机乐队", 187)[0].text)
        // NetEase has this one too, but 67 s longer: LRCLIB's version is taken.
        assertEquals("月光落在长安的檐上", lyrics.fetch("BV1Hv4y1E9pD", "【古风】长安月下", "林间鹿", 233)[0].text)
        // When no lyric service has the song, the line comes from subtitles and has no
        // translation.
        assertEquals(LyricLine(1000, "雾里有一座灯塔"), lyrics.fetch("BV1Mm4y1K8tE", "夜航船《雾中灯塔》MV", "夜航船工作室", 245)[0])
    }

    @Test fun hotRepliesAndLike() = runBlocking {
        val song = Song("BV1Gk4y1R7aQ", title = "星河旅人", artist = "林间鹿", coverUrl = null)
        // hotRepliesFor is given the aid lookup as a function; here FavoriteRepository.fetchAid
        // provides it.
        val replies = ReplyRepository.hotRepliesFor(song) { FavoriteRepository(AuthStore(app)).fetchAid(it) }
        // Hot replies arrive ordered by like count, highest first.
        assertEquals(listOf(1320, 865, 402), replies.map { it.likeCount })
        // Liking with an empty csrf token, and before sign-in, fails.
        assertTrue(runCatching { ReplyRepository.likeReply(170001, 8800103, true, "") }.isFailure)
        // The csrf token sent with likes is the biliJct value saved by signIn.
        val csrf = signIn().state.value.biliJct!!
        ReplyRepository.likeReply(170001, 8800103, true, csrf)
        // The like raises the count from 402 to 403 and sets action to 1; undoing it restores 402
        // and 0.
        assertEquals(403 to 1, ReplyRepository.hotReplies(170001).last().let { it.likeCount to it.action })
        ReplyRepository.likeReply(170001, 8800103, false, csrf)
        assertEquals(402 to 0, ReplyRepository.hotReplies(170001).last().let { it.likeCount to it.action })
    }

    @Test fun favouriteFolders() = runBlocking {
        val fav = FavoriteRepository(signIn())
        val folders = fav.myFolders()
        assertEquals(listOf("默认收藏夹", "通勤路上", "深夜电台"), folders.map { it.title })
        assertEquals(listOf(false, false, true), folders.map { it.isPrivate })
        assertEquals(listOf("BV1Pz4y1c7Xw", "BV1Jc4y1F3uL", "BV1Lp4y1U2fV"), fav.folderContents(900002).songs.map { it.bvid })
        fav.setFavorite(170012, 900002, add = true)
        // A newly favourited song shows first in the folder's contents.
        assertEquals("BV1Vt4y1P9mX", fav.folderContents(900002).songs[0].bvid)
        // checkFavorite lists the ids of the folders that hold the aid.
        assertEquals(listOf(900002L), fav.checkFavorite(170012))
        fav.setFavorite(170012, 900002, add = false)
        assertEquals(3, fav.folderContents(900002).songs.size)
        val id = fav.createFolder("跑步")
        // A created folder is appended last and starts with 0 items.
        assertEquals(Triple(id, "跑步", 0), fav.myFolders().last().let { Triple(it.id, it.title, it.mediaCount) })
        fav.deleteFolder(id)
        // After deletion the folder list equals the one read before any change.
        assertEquals(folders, fav.myFolders())
        assertEquals(listOf("小满的私房歌单"), fav.subscribedFolders().map { it.title })
    }

    @Test fun collectionLinkAndPages() = runBlocking {
        // parse pulls the owner id and season id out of a collection link.
        val (mid, season) = CollectionRepository.parse("https://space.bilibili.com/3001/lists/50001?type=season")!!
        val first = CollectionRepository.page(mid, season, 1, pageSize = 2)
        // Only the first page carries meta, with the title and a total of 3 across all pages.
        assertEquals("林间鹿原创合集" to 3, first.meta!!.title to first.meta!!.total)
        assertEquals(listOf("【原创】星河旅人", "【古风】长安月下"), first.songs.map { it.title })
        assertEquals("林间鹿", first.songs[0].artist)
        assertTrue(first.hasMore)
        // Page 2 is fetched with an owner id of 0 and still returns the last song of the season.
        val last = CollectionRepository.page(0, season, 2, pageSize = 2)
        assertEquals(listOf("BV1Dw4y1Y8jM"), last.songs.map { it.bvid })
        assertFalse(last.hasMore)
        val fav = FavoriteRepository(signIn())
        // Followed seasons come back in the server's order, and unfavSeason removes one on the
        // next read.
        assertEquals(listOf(50001L, 50003L), fav.followedSeasons().map { it.seasonId })
        fav.unfavSeason(50003)
        assertEquals(listOf(50001L), fav.followedSeasons().map { it.seasonId })
    }

    @Test fun qrLoginSavesTheAccount() = runBlocking {
        val store = signIn()
        val profile = QrLogin.fetchProfile()!!
        store.saveProfile(profile.uname, profile.face, profile.vipLabel, profile.level, profile.coin)
        // A fresh AuthStore that loads from storage sees the saved profile.
        val saved = AuthStore(app).apply { load() }.state.value
        assertEquals(listOf("听歌的猫", "年度大会员"), listOf(saved.uname, saved.vipLabel))
        assertEquals(5 to 88.5, saved.level to saved.coin)
        // The saved account can refresh, yet checkAndRefresh reports NotNeeded for it here.
        assertTrue(saved.canRefresh)
        assertEquals(CookieRefresh.Result.NotNeeded, CookieRefresh.checkAndRefresh(saved))
    }
}
