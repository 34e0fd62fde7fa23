/*
 * Tests MachineGame's practice mode, where a trainer puzzle is played out against an engine until
 * a goal is reached. The practice helper builds games whose engine is a ScriptedEngine that
 * answers with the given moves in order, with no pause between turns, and whose practice context
 * carries the goal. The first test drives the app through taps and then reads the session stored
 * under the "machine-v1" preferences. The other tests call play and inspect state.goalResult,
 * which stays null until the goal is met.
 */
package com.dorrefen.ajedrez

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PracticeTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val puzzles = Trainer(context).puzzles

    /**
     * The local val named context shadows the field, so the Android context has to be passed as
     * this.context.
     */
    private fun practice(fen: String, goal: MachinePracticeGoal, engineMoves: List<String> = emptyList()): MachineGame {
        val context = MachinePracticeContext("Objetivo", goal.type, "mate", goal.puzzleId, "white", "trainer", goal = goal)
        return MachineGame(this.context, "practice", fen, emptyList(), "white", "11", engineFactory = { _, _ -> ScriptedEngine(engineMoves.map { Result.success(it) }) },
            engineTurnPauseMs = 0, initialPracticeContext = context)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aMateInOneIsPractisedToItsGoalAndThenTheNextPuzzle() = runApp {
        tap("homeTrainer")
        tap("trainerPractice")
        tap("machineSquare_a1")
        tap("machineSquare_a8")
        onNodeWithTag("machineGoalDialog").assertExists()
        onNodeWithText("diste jaque mate", substring = true).assertExists()
        tap("machineGoalAcknowledge")
        onAllNodesWithTag("machineGoalDialog").assertCountEquals(0)
        tap("machineNextPuzzle")
        // The stored session JSON is read back to learn which puzzle the next-puzzle tap loaded
        // and which FEN it started from.
        val session = JSONObject(context.getSharedPreferences("machine-v1", Context.MODE_PRIVATE).getString("session", "{}")!!)
        val next = puzzles.first { it.id == session.getJSONObject("practiceContext").getString("puzzleId") }
        assertTrue(next.id != puzzles.first { it.mate == 1 }.id)
        assertEquals(next.fen, session.getString("baseFen"))
        onNodeWithTag("machineGoal").assertTextContains(next.label, substring = true)
    }

    @Test
    fun aTacticalGoalNeedsEveryVerificationFlagAndTheExactLine() {
        val tactic = puzzles.first { it.objective == "tactical_gain" && it.moves.size == 3 }
        val goal = machineGoalForPuzzle(tactic)
        assertEquals(listOf(tactic.moves), goal.verifiedLines)
        // Rebuilding data from its string gives a separate JSONObject, so removing sourceLineLegal
        // leaves the verification flags of tactic itself intact for the games below.
        val unverified = tactic.copy(data = JSONObject(tactic.data.toString()).apply { getJSONObject("verification").remove("sourceLineLegal") })
        assertEquals(emptyList<List<String>>(), machineGoalForPuzzle(unverified).verifiedLines)

        // The engine's only scripted reply is the line's second move, so after moves[0] the player
        // is to play moves[2], which completes the line.
        val exact = practice(tactic.fen, goal, listOf(tactic.moves[1]))
        assertTrue(exact.play(tactic.moves[0]))
        assertNull(exact.state?.goalResult)
        assertTrue(exact.play(tactic.moves[2]))
        assertEquals("tactical", exact.state?.goalResult)

        val other = practice(tactic.fen, goal, listOf(tactic.moves[1]))
        other.play(tactic.moves[0])
        // Any legal move other than moves[2] leaves the verified line. The move itself is
        // accepted, but goalResult stays null.
        assertTrue(other.play(other.legalMoves().first { it != tactic.moves[2] }))
        assertNull(other.state?.goalResult)
    }

    @Test
    fun aDrawOrALossReachesNoMateGoal() {
        // After g6f7 the black king on h8 is not in check, but the queen covers g8, g7 and h7, so
        // it is stalemate.
        val stalemate = "7k/8/6Q1/8/8/8/8/K7 w - - 0 1"
        val drawn = practice(stalemate, MachinePracticeGoal("mate", emptyList(), "x", stalemate))
        drawn.play("g6f7")
        assertEquals("draw-stalemate" to null, drawn.state?.let { it.outcome to it.goalResult })
        val losing = "1r4k1/R7/8/8/8/8/6PP/7K w - - 0 1"
        // White's a7a6 leaves the back rank open. The engine's b8b1 then mates the king on h1,
        // which is boxed in by its own g2 and h2 pawns.
        val lost = practice(losing, MachinePracticeGoal("mate", emptyList(), "x", losing), listOf("b8b1"))
        lost.play("a7a6")
        assertEquals("black-win" to null, lost.state?.let { it.outcome to it.goalResult })
    }

    @Test
    fun aPractiseGameResumesWithItsContextAndGoal() {
        val puzzle = puzzles.first { it.mate == 2 }
        val goal = machineGoalForPuzzle(puzzle)
        val started = practice(puzzle.fen, goal).state!!.practiceContext!!
        // Built with only a context, the game restores the session that the practice game stored,
        // with its context marked as resuming.
        val resumed = MachineGame(context, engineFactory = { _, _ -> ScriptedEngine() }).state!!
        assertEquals(started.copy(resuming = true), resumed.practiceContext)
        assertEquals(puzzle.id to puzzle.fen, resumed.goalPuzzleId to resumed.baseFen)
    }
}
