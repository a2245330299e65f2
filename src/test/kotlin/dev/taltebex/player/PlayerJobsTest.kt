/*
 * Exercises playback through PlayerController, which drives a Media3 MediaController connected to
 * MusicService, with the streams served by the test web API. Every test connects first, then
 * issues commands and polls the controller while advancing Robolectric's main looper, because
 * controller updates and player events only move forward while that looper runs. The tests cover
 * repeat and shuffle modes, queue edits, command order across the connection, speed, retry,
 * crossfade, restoring after a service restart, and switching to the MV source.
 */
package dev.taltebex.player

import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.lifecycle.viewmodel.CreationExtras
import dev.taltebex.AppTest
import dev.taltebex.TalteBexApp
import dev.taltebex.domain.Song
import dev.taltebex.ui.MainViewModel
import dev.taltebex.ui.MainViewModelFactory
import dev.taltebex.ui.settings.SettingsStore
import dev.taltebex.ui.toMediaItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Playback jobs through PlayerController, the Media3 controller and MusicService, streams from the web stand-in. */
class PlayerJobsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication() as TalteBexApp
    private val pc get() = app.playerController
    private lateinit var c: MediaController
    // No lengths given: each song's length is read from the stream the resolver handed over.
    private val songs = listOf("BV1Gk4y1R7aQ" to "星河旅人", "BV1Pz4y1c7Xw" to "夏日汽水", "BV1Mm4y1K8tE" to "雾中灯塔")
        .map { (bvid, title) -> Song(bvid, title = title, artist = "", coverUrl = null) }
    /**
     * Builds fresh media items from songs on every access.
     */
    private val items: List<MediaItem> get() = songs.map { it.toMediaItem() }

    /** Connects, then lets the commands the app queued before the connection (the speed setting) run. */
    @Before fun connect() {
        // controller() suspends until the connection is made.
        c = runBlocking { pc.controller() }
        // The lock is held while commands queued before the connection run, so the test waits for
        // it to be released.
        until("queued commands") { !pc.commandMutex.isLocked }
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that become due, then sleeps
     * briefly so that background loading threads can progress too.
     */
    private fun idle(ms: Long = 50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); Thread.sleep(5) }
    /**
     * Checks cond between 50 ms idle steps. After 10 s of wall time it fails with a message naming
     * what.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) { if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what"); idle() }
    }
    /**
     * Ready means both that the controller is on the given index and that the player has reached
     * STATE_READY.
     */
    private fun ready(index: Int) = until("item $index ready") { c.currentMediaItemIndex == index && c.playbackState == Player.STATE_READY }
    private fun ids() = c.toState().queue.map { it.mediaId }

    @Test fun playsAListThroughTheRepeatModes() {
        pc.playQueue(items, 1)
        ready(1)
        val s = c.toState()
        // The 187000 ms duration is read from the stream itself, because the songs give no length.
        assertEquals(listOf("夏日汽水", "BV1Pz4y1c7Xw", 187_000L), listOf(s.title, s.currentMediaId, s.durationMs))
        assertTrue(s.isPlaying)
        // Seeks to 1 s before the end of the 187 s item, so playback moves on to item 2 on its
        // own.
        pc.seekTo(186_000)
        idle(1_500)
        ready(2)
        pc.setRepeatMode(Player.REPEAT_MODE_ONE)
        // With REPEAT_MODE_ONE, reaching the end of the third item replays it and the index stays
        // at 2.
        pc.seekTo(244_000)
        idle(1_500)
        assertEquals(2, c.currentMediaItemIndex)
        pc.setRepeatMode(Player.REPEAT_MODE_ALL)
        // With REPEAT_MODE_ALL, the end of the last item wraps around to item 0.
        pc.seekTo(244_000)
        idle(1_500)
        ready(0)
        pc.skipToNext(); ready(1)
        pc.skipToPrevious(); ready(0)
        // playPause toggles the player; it was playing, so it pauses.
        pc.playPause()
        assertFalse(c.isPlaying)
        pc.playAt(2); ready(2)
        assertTrue(c.isPlaying)
    }

    @Test fun queueEditsKeepOneCopyOfEachSong() {
        pc.playQueue(items, 0)
        ready(0)
        var already: Boolean? = null
        // items[2] is already queued; playNext moves it directly after the current item, keeps a
        // single copy, and reports false.
        pc.playNext(items[2]) { already = it }
        assertEquals(listOf("BV1Gk4y1R7aQ", "BV1Mm4y1K8tE", "BV1Pz4y1c7Xw"), ids())
        assertEquals(false, already)
        var duplicate = false
        // Adding an item that is already queued triggers the duplicate callback.
        pc.addToQueue(items[1]) { duplicate = true }
        assertTrue(duplicate)
        // items[0] is already queued, so only 长安月下 is appended, bringing the count to 4.
        pc.appendSongsToQueue(listOf(items[0], Song("BV1Hv4y1E9pD", title = "长安月下", artist = "", coverUrl = null).toMediaItem()))
        assertEquals(4, c.mediaItemCount)
        // Moving index 3 to 1 turns [G, M, P, H] into [G, H, M, P], and removing index 2 then
        // drops M.
        pc.moveItem(3, 1)
        pc.removeAt(2)
        assertEquals(listOf("BV1Gk4y1R7aQ", "BV1Hv4y1E9pD", "BV1Pz4y1c7Xw"), ids())
        val session = pc.session
        pc.clearQueue()
        assertEquals(0, c.mediaItemCount)
        // clearQueue also increments the session counter by exactly one.
        assertEquals(session + 1, pc.session)
    }

    /** A command given once the connection is up waits for the commands queued before it. */
    @Test fun commandsKeepTheirOrderAcrossTheConnection() {
        // A separate controller, so its lock and its queue start untouched.
        val fresh = PlayerController(app)
        // As while the first deferred command connects: the lock is held and later ones queue.
        runBlocking { fresh.commandMutex.lock() }
        // Queued behind the held lock, as a command made before connecting would be.
        fresh.playQueue(items.take(2))
        val fc = runBlocking { fresh.controller() }
        // Issued after the connection exists, but it still has to wait its turn. Unlocking lets
        // both run in order, giving three items in song order.
        fresh.appendSongsToQueue(listOf(items[2]))
        fresh.commandMutex.unlock()
        until("three queued") { fc.mediaItemCount == 3 }
        assertEquals(songs.map { it.bvid }, (0 until 3).map { fc.getMediaItemAt(it).mediaId })
    }

    @Test fun playModeCyclesAndShufflePlays() {
        val vm = MainViewModelFactory(app).create(MainViewModel::class, CreationExtras.Empty)
        fun mode() = c.repeatMode to c.shuffleModeEnabled
        fun cycle(expect: Pair<Int, Boolean>) {
            // cyclePlayMode is called only once the view model shows the controller's current
            // mode, so each step starts from the mode the previous step produced.
            until("player state reaches the view model") { vm.state.value.player.let { it.repeatMode to it.shuffleEnabled } == mode() }
            vm.cyclePlayMode()
            assertEquals(expect, mode())
        }
        // Four presses run through the modes in this order: repeat all, repeat one, repeat all
        // with shuffle, then repeat all without shuffle.
        cycle(Player.REPEAT_MODE_ALL to false)
        cycle(Player.REPEAT_MODE_ONE to false)
        cycle(Player.REPEAT_MODE_ALL to true)
        cycle(Player.REPEAT_MODE_ALL to false)
        vm.playQueueShuffled(songs)
        until("shuffled queue plays") { c.shuffleModeEnabled && c.isPlaying }
    }

    @Test fun speedSettingReachesThePlayerAndRetryReloads() {
        pc.playQueue(items, 0)
        ready(0)
        SettingsStore.setPlaybackSpeed(2f) {}
        // At 2x speed, 1000 ms of looper time should move the position by about 2000 ms, give or
        // take 100.
        until("speed applied") { val p = c.currentPosition; idle(1_000); c.currentPosition - p in 1_900..2_100 }
        // With the server stopped, loading the next item fails and the player drops to STATE_IDLE.
        api.stop()
        pc.seekTo(0)
        pc.playAt(1)
        until("load fails") { c.playbackState == Player.STATE_IDLE }
        // The new server has its own base URL, so retry has to reach it through the updated
        // property.
        api = webapi.WebApi.start()
        System.setProperty("taltebex.api", api.baseUrl)
        pc.retry()
        ready(1)
    }

    @Test fun crossfadeLowersTheEndAndRaisesTheNextSong() {
        pc.playQueue(items, 0)
        ready(0)
        // Seeks close to the end of the first song so that the crossfade begins.
        pc.seekTo(210_000)
        // A volume below 0.8 shows that the fade-out has started.
        until("fading out") { idle(200); c.volume < 0.8f }
        // The next item starts partway up the volume range, then climbs to full.
        until("next song fades in") { c.currentMediaItemIndex == 1 && c.volume in 0.01f..0.99f }
        until("full volume") { c.volume == 1f }
    }

    @Test fun queueAndPositionComeBackAfterARestart() {
        pc.playQueue(items, 2)
        ready(2)
        pc.seekTo(42_000)
        pc.playPause()
        until("paused") { !c.isPlaying }
        // Gives the app a moment to store the paused queue and position before a new service is
        // built.
        Thread.sleep(300)
        // Builds and creates a second MusicService, which has to bring the saved queue back by
        // itself.
        val restarted = Robolectric.buildService(MusicService::class.java).create().get()
        until("queue restored") { (restarted.player?.mediaItemCount ?: 0) == 3 }
        val p = restarted.player!!
        assertEquals(2, p.currentMediaItemIndex)
        assertEquals(42_000L, p.currentPosition)
        // The restored player stays paused at the saved index and position.
        assertFalse(p.playWhenReady)
    }

    @Test fun toggleVideoSwitchesToTheMvSourceAndBack() {
        pc.playQueue(items, 0)
        ready(0)
        var video: Boolean? = null
        // The callback receives whether video is now on.
        pc.toggleVideo { video = it }
        until("MV on") { video == true && c.playbackState == Player.STATE_READY }
        assertTrue(c.toState().isVideo)
        // The MV source reports a video width of 1280.
        assertEquals(1280, c.toState().videoWidth)
        pc.toggleVideo { video = it }
        until("MV off") { video == false && c.playbackState == Player.STATE_READY }
        assertFalse(c.toState().isVideo)
    }
}
