/*
 * The app's start on this machine (the README's start command runs it): the web stand-in, then
 * the app under Robolectric from its manifest, its MainActivity's content shown in a phone-sized
 * desktop window. Android's main looper keeps running, on the real clock, until the window closes.
 * The app's storage stays in one folder from start to start, as a phone keeps it (StartApplication).
 */
package dev.taltebex

import android.os.Looper
import androidx.compose.ui.awt.ComposeWindow
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import webapi.WebApi
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.time.Duration
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

fun main(args: Array<String>) {
    System.setProperty("kotlinx.coroutines.fast.service.loader", "false")
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    // AWT decides once whether it is headless; deciding now keeps the window possible.
    System.setProperty("java.awt.headless", "false")
    check(!java.awt.GraphicsEnvironment.isHeadless()) { "no display: run under xvfb-run" }
    val api = WebApi.start(args.firstOrNull()?.toInt() ?: 8790)
    System.setProperty("taltebex.api", api.baseUrl)
    println("web stand-in at ${api.baseUrl}")
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    api.stop()
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

/**
 * The app as the start runs it: its files, cache and external files lie under one folder that
 * outlives the start, the system property taltebex.data or variable TALTEBEX_DATA, by default
 * target/app-data. The tests keep Robolectric's fresh folders.
 */
class StartApplication : TalteBexApp() {
    private val root = File(System.getProperty("taltebex.data") ?: System.getenv("TALTEBEX_DATA") ?: "target/app-data").absoluteFile
    private fun dir(name: String) = File(root, name).apply { mkdirs() }
    override fun getFilesDir() = dir("files")
    override fun getCacheDir() = dir("cache")
    override fun getExternalFilesDir(type: String?) = dir(listOfNotNull("external", type).joinToString("/"))
}

@RunWith(RobolectricTestRunner::class)
@Config(application = StartApplication::class)
class StartApp {
    @Test fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val open = java.util.concurrent.atomic.AtomicBoolean(true)
        SwingUtilities.invokeAndWait {
            ComposeWindow().apply {
                title = BuildConfig.APP_NAME
                setSize(412, 892)
                defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
                addWindowListener(object : WindowAdapter() {
                    override fun windowClosed(e: WindowEvent) = open.set(false)
                })
                setContent { activity.content!!() }
                isVisible = true
            }
        }
        var last = System.nanoTime()
        while (open.get()) {
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
            Thread.sleep(15)
        }
    }
}
