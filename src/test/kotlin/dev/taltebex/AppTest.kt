package dev.taltebex

import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import dev.taltebex.data.BiliHttp
import dev.taltebex.ui.MainUiState
import dev.taltebex.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import webapi.Catalogue
import webapi.Video
import webapi.WebApi
import java.time.Duration
import javax.swing.SwingUtilities

/**
 * Base of the job tests that go through MainActivity's content: the web stand-in runs for each
 * test and the app's taltebex.api setting points at it; the app starts from its manifest.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var api: WebApi

    @Before fun startApi() {
        api = WebApi.start()
        System.setProperty("taltebex.api", api.baseUrl)
    }

    @After fun stopApi() {
        System.clearProperty("taltebex.api")
        api.stop()
    }

    /** Adds [n] videos titled "[title] 1" … to the stand-in's catalogue and returns their bvids. */
    protected fun addVideos(n: Int, title: String): List<String> = synchronized(api) {
        val v = api.cat.videos[0]
        val extra = List(n) { i -> Video("BV1Extra%04d".format(i), 990_000L + i, 880_000L + i, "$title ${i + 1}", v.owner, v.duration, v.cover, tags = v.tags, play = 1, like = 1) }
        api.cat = with(api.cat) { Catalogue(account, videos + extra, seasons, folders, history, netease, lrclib) }
        extra.map { it.bvid }
    }

    /**
     * Launches MainActivity and shows its content; the UI clock moves only inside [waitFor]. The
     * UI runs on the test thread while Dispatchers.Main is Swing's, so lifecycle's main-thread
     * check (navigation moves lifecycles) is told to trust the caller, as on Android.
     */
    protected fun withApp(block: ComposeUiTest.(MainActivity) -> Unit) = runComposeUiTest {
        Class.forName("androidx.lifecycle.MainDispatcherChecker").getDeclaredField("isMainDispatcherAvailable")
            .apply { isAccessible = true }.setBoolean(null, false)
        mainClock.autoAdvance = false
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        setContent { activity.content!!() }
        block(activity)
    }
}

/** Lets Android's main looper, the UI clock and real time move on until [condition] holds. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitFor(what: String = "condition", timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        mainClock.advanceTimeBy(50)
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String, count: Int = 1) =
    waitFor("\"$text\"") { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size >= count }

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForDescription(description: String) =
    waitFor("[$description]") { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

/** Runs [block] on the main (Swing) thread, where the app's UI calls its view model. */
fun onMain(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

/** Waits up to 15 s for [condition]. */
fun until(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) { check(System.currentTimeMillis() < end) { "timed out waiting for $what" }; Thread.sleep(20) }
}

/** Waits until no request of the app is open, then a little longer for their replies to be handled. */
fun settle() {
    until("replies") { BiliHttp.client.dispatcher.runningCallsCount() == 0 }
    Thread.sleep(300)
}

/** Every state [vm] takes from now on, in order; stop with [CoroutineScope.cancel]. */
fun CoroutineScope.record(vm: MainViewModel, into: MutableList<MainUiState>) =
    launch(Dispatchers.Unconfined) { vm.state.collect { synchronized(into) { into += it } } }
