/*
 * Tests LearningProgress, which records lesson example results per module in shared preferences,
 * and the lesson list parsed from the lessons-v1.json asset. A UI test solves the first example of
 * the first module with two hints and checks the labels shown on the module. Unit tests check that
 * only the first success is kept and that continueExample moves on to the next unsolved example.
 * They also check that a stored current example the module lacks reads back as null, and that a
 * module with one example is refused.
 */
package com.dorrefen.ajedrez

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithTag
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LessonsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * First module of the bundled lessons; the tests below rely on it having examples 0 and 1.
     */
    private val module = LearningProgress.parseLessons(context).first()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun anExampleSolvedInTheTrainerIsMarkedOnItsModule() = runApp {
        tap("homeLessons")
        tap("lessonModule_${module.id}")
        tap("lessonExample_0")
        // Two hints are taken before exiting, so example 0 is labelled as solved with help, while
        // example 1 stays pending.
        tap("trainerHint")
        tap("trainerHint")
        tap("trainerExit")
        onNodeWithTag("lessonExample_0").assertTextContains("Resuelto con ayuda", substring = true)
        onNodeWithTag("lessonExample_1").assertTextContains("Pendiente", substring = true)
    }

    @Test
    fun onlyTheFirstSuccessIsRecorded() {
        val progress = LearningProgress(context)
        // recordExampleResult returns true only when it stores something new. A failure stores
        // nothing and the first success is stored. A later unassisted success does not replace the
        // assisted one.
        assertFalse(progress.recordExampleResult(module, 0, success = false, assisted = false))
        assertTrue(progress.recordExampleResult(module, 0, success = true, assisted = true))
        assertFalse(progress.recordExampleResult(module, 0, success = true, assisted = false))
        assertEquals(true, progress.snapshot(listOf(module)).module(module.id)?.examples?.first()?.assisted)
    }

    @Test
    fun continueSkipsSolvedExamplesUntilNoneIsLeft() {
        val progress = LearningProgress(context)
        progress.recordExampleResult(module, 0, success = true, assisted = false)
        // With example 0 solved, continueExample points at example 1. Once both are solved it
        // returns null and the module reports complete.
        assertEquals(1, progress.continueExample(module)?.exampleIndex)
        progress.recordExampleResult(module, 1, success = true, assisted = false)
        assertNull(progress.continueExample(module))
        assertTrue(progress.snapshot(listOf(module)).module(module.id)!!.complete)
    }

    @Test
    fun anInvalidStoredPositionReadsBackAsNull() {
        // Writes the raw keys directly, with an example index of 2 that the module has no example
        // for.
        context.getSharedPreferences(LearningProgress.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putString("current.moduleId", module.id).putInt("current.exampleIndex", 2).commit()
        val snapshot = LearningProgress(context).snapshot(listOf(module))
        // Both the module id and the index read back as null, not only the index.
        assertEquals(null to null, snapshot.currentModuleId to snapshot.currentExampleIndex)
    }

    @Test
    fun aModuleWithoutTwoExamplesIsRefused() {
        // Builds a temporary APK holding nothing but a lessons-v1.json whose single module has one
        // example.
        val apk = File.createTempFile("lessons", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/lessons-v1.json"))
            zip.write("""{"modules": [{"id": "m", "title": "M", "examples": [{"positionId": "p001"}]}]}""".toByteArray())
        }
        // Reflection creates an AssetManager and adds the temporary APK as its asset path. A
        // ContextWrapper then serves it in place of the app's own assets.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        val lessons = object : ContextWrapper(context) {
            override fun getAssets() = assets
        }
        val error = runCatching { LearningProgress.parseLessons(lessons) }.exceptionOrNull()
        // parseLessons throws, and the test matches its exact message.
        assertEquals("Cada módulo debe tener dos ejemplos", error?.message)
    }
}
