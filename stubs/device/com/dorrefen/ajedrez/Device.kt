// Device stand-in: runs MainActivity under Robolectric, which is the app's host here, and shows
// its content in the Compose desktop test host, which stands in for the phone's screen. It taps
// the comma-separated testTags of the system property "taps" in order, letting the main looper
// and the screen settle after each tap, then writes the screen to target/screen.png and prints
// the texts shown. Started by the README's start command.
package com.dorrefen.ajedrez

import android.os.Looper
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs block on a phone-sized screen showing the started app. */
@OptIn(ExperimentalTestApi::class)
fun runApp(block: ComposeUiTest.() -> Unit) = runDesktopComposeUiTest(width = 480, height = 960) {
    startApp()
    block()
}

/** Starts MainActivity and shows the content it set. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startApp(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    setContent { activity.content!!() }
    settle()
    return activity
}

/** Taps the node with this testTag, scrolled into view where it sits in a scrolling list. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.tap(tag: String) {
    val node = onNodeWithTag(tag)
    runCatching { node.performScrollTo() }
    node.performClick()
    settle()
}

/**
 * Runs the main looper and the screen until nothing is scheduled and the texts shown have stayed
 * the same for half a second. The looper's clock moves no faster than real time, so replies that
 * come from other threads arrive before any timeout runs.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.settle(maxMillis: Long = 60_000) {
    val looper = shadowOf(Looper.getMainLooper())
    val deadline = System.currentTimeMillis() + maxMillis
    var shown = emptyList<String>()
    var quietSince = System.currentTimeMillis()
    while (System.currentTimeMillis() < deadline) {
        looper.idleFor(Duration.ofMillis(50))
        waitForIdle()
        val now = shownTexts()
        if (now != shown) {
            shown = now
            quietSince = System.currentTimeMillis()
        }
        if (looper.isIdle && looper.nextScheduledTaskTime == Duration.ZERO && System.currentTimeMillis() - quietSince > 500) return
        Thread.sleep(50)
    }
}

/** The texts on the screen, in drawing order. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.shownTexts(): List<String> {
    fun collect(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::collect)
    return collect(onRoot(useUnmergedTree = true).fetchSemanticsNode())
}

@RunWith(RobolectricTestRunner::class)
class Device {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun run() = runApp {
        System.getProperty("taps").orEmpty().split(",").map(String::trim).filter(String::isNotEmpty).forEach(::tap)
        ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", File("target/screen.png"))
        println("== screen (target/screen.png) ==")
        shownTexts().forEach(::println)
    }
}
