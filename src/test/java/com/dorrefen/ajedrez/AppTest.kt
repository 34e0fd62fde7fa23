/*
 * Drives the whole app through its Compose UI under Robolectric. One test checks that the home
 * screen opens the assessment intro. The other plays a full fifteen-question assessment and checks
 * that the recommended level carries over to a game against the machine. That second test reads
 * the active question from the app's own saved state in shared preferences, so it depends on the
 * storage name and JSON keys that the assessment writes.
 */
package com.dorrefen.ajedrez

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import com.github.bhlangonijr.chesslib.Board
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun homeOpensTheAssessment() = runApp {
        onNodeWithText("Ajedrez").assertIsDisplayed()
        tap("homeAssessment")
        onNodeWithText("Encontrar mi punto de partida").assertIsDisplayed()
        onNodeWithTag("assessmentStart").assertIsDisplayed()
    }

    @Test
    fun aWholeAssessmentLeadsToAGameAtItsLevel() = runApp {
        val context = RuntimeEnvironment.getApplication()
        val items = AssessmentBank.load(context).items.associateBy { it.id }
        // Looks up the item whose id is stored under activeSession.currentItemId in the saved
        // state. It must be called anew for each question, because that id moves on as the session
        // advances.
        fun current() = items.getValue(
            JSONObject(context.getSharedPreferences("assessment-v1", Context.MODE_PRIVATE).getString("state", "{}")!!)
                .getJSONObject("activeSession").getString("currentItemId"),
        )
        fun move(uci: String) {
            // Board squares are tagged by square name, so a UCI move such as e2e4 becomes two
            // taps, on e2 and then on e4. Any promotion suffix is dropped.
            tap("assessmentSquare_${uci.take(2)}")
            tap("assessmentSquare_${uci.substring(2, 4)}")
        }
        tap("homeAssessment")
        tap("assessmentStart")
        // Question 2 gets a legal but wrong move, question 3 a right move after a hint, and
        // question 4 is skipped. Every other question is answered right, which gives the 13 / 1 /
        // 1 split checked below.
        for (question in 1..15) {
            val item = current()
            when (question) {
                2 -> {
                    val board = Board().apply { loadFromFen(item.fen) }
                    // Plays the first legal move that evaluateAssessmentMove judges not correct.
                    // first throws if every legal move meets the goal.
                    move(board.legalMoves().map { it.toString() }.first { !evaluateAssessmentMove(item, it).correct })
                    onNodeWithText("Esa jugada no cumple el objetivo").assertIsDisplayed()
                }
                3 -> {
                    tap("assessmentHint")
                    onNodeWithTag("assessmentVisibleHint").assertTextContains(item.hint)
                    move(item.acceptedMoves.first())
                }
                4 -> tap("assessmentSkip")
                else -> move(item.acceptedMoves.first())
            }
            tap("assessmentContinue")
        }
        // The recommended level is taken as the last space-separated word of the first text of the
        // node containing "Nivel recomendado".
        val level = onNodeWithText("Nivel recomendado", substring = true).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text.substringAfterLast(' ')
        onNodeWithText("13 sin ayuda · 1 con pista · 1 omitidas", substring = true).assertIsDisplayed()
        tap("assessmentTryLevel")
        onNodeWithTag("machineLevel").assertTextContains("Nivel $level ·", substring = true)
    }
}
