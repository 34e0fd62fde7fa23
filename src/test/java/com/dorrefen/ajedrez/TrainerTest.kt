/*
 * Tests Trainer, which serves chess puzzles, judges each move against the puzzle's lines and
 * stores attempts in the "training-v1" preferences. Most tests open one puzzle with trainerOn and
 * check state after play, hint, reveal or solutionStep; one solves a mate in one through taps in
 * the running app. Later Trainer instances read what earlier ones stored, which is how next() and
 * restarts are tested.
 */
package com.dorrefen.ajedrez

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithTag
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrainerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Fails the test at once if select rejects the id, so later asserts never run against some
     * other puzzle.
     */
    private fun trainerOn(id: String) = Trainer(context).apply { assertTrue(select(id, 0, 400, 2600, false)) }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aMateInOneIsSolvedByTaps() = runApp {
        tap("homeTrainer")
        onNodeWithTag("trainerLabel").assertTextContains("Mate en 1", substring = true)
        tap("trainerSquare_a1")
        tap("trainerSquare_a8")
        onNodeWithTag("trainerMessage").assertTextContains("¡Mate!", substring = true)
    }

    @Test
    fun wrongMovesAreUndoneAndOnlyVerifiedLossesCountAsAssisted() {
        val trainer = trainerOn("p004")
        val start = trainer.state.fen
        assertFalse(trainer.play("c4a6"))
        // A move off the verified lines is reported as unverified and taken back, and the attempt
        // is not marked assisted.
        assertEquals(listOf("unverified", start, false), trainer.state.run { listOf(status, fen, assisted) })
        assertFalse(trainer.play("c4c5"))
        // A move known to lose is also taken back, but it marks the attempt assisted and stays as
        // lastMove.
        assertEquals(listOf("incorrect", start, true, "c4c5"), trainer.state.run { listOf(status, fen, assisted, lastMove) })
        assertFalse(trainer.play("c4d6"))
        assertEquals("illegal" to "Movimiento no permitido. Esa pieza no puede moverse allí.", trainer.state.status to trainer.state.message)
    }

    @Test
    fun anAlternativeFirstMoveFollowsItsOwnLine() {
        val trainer = trainerOn("p005")
        // The accepted first move switches state.line to the alternative line. Step 2 shows that
        // the opponent's reply c8d8 was already played.
        assertTrue(trainer.play("a5d8"))
        assertEquals(listOf("a5d8", "c8d8", "d1d8"), trainer.state.line)
        assertEquals(2, trainer.state.step)
        assertTrue(trainer.play("d1d8"))
        assertTrue(trainer.state.done)
        assertFalse(trainer.state.assisted)
    }

    @Test
    fun theHintShowsTheSquareThenPlaysTheMove() {
        val trainer = trainerOn("p001")
        assertEquals("", trainer.hintText())
        trainer.hint()
        // The first hint only shows a square and plays nothing. The second plays the move, which
        // ends the puzzle, records an assisted attempt and puts p001 up for review.
        assertTrue(trainer.hintText().contains("a1"))
        assertTrue(trainer.state.assisted && !trainer.state.done)
        trainer.hint()
        assertTrue(trainer.state.done)
        assertTrue(trainer.attempts.single().assisted)
        assertEquals(setOf("p001"), trainer.reviewIds)
    }

    @Test
    fun theSolutionStepsForwardAndBackWithinTheLine() {
        val trainer = trainerOn("p005")
        trainer.reveal()
        assertTrue(trainer.state.done && trainer.state.revealed && trainer.state.assisted)
        trainer.solutionStep(1)
        trainer.solutionStep(1)
        // Two forward steps from step 0 replay d1d8 and c8d8, the first two moves of the solution
        // line.
        assertEquals(machinePosition(trainer.puzzle.fen, listOf("d1d8", "c8d8")).fen, trainer.state.fen)
        trainer.solutionStep(-1)
        assertEquals(1, trainer.state.solutionStep)
        // Steps are clamped to the line: 1 + 10 stops at 3, the line's length, and 3 - 10 stops at
        // 0, back at the puzzle's FEN.
        trainer.solutionStep(10)
        assertEquals(3, trainer.state.solutionStep)
        trainer.solutionStep(-10)
        assertEquals(trainer.puzzle.fen to 0, trainer.state.fen to trainer.state.solutionStep)
    }

    @Test
    fun nextPrefersDueReviewsThenUnseenPuzzlesNearTheTargetThenTheLeastRecent() {
        val now = System.currentTimeMillis()
        // Replaces the stored attempts with one unassisted row for each triple of puzzle id, time
        // tried and time due. commit writes them synchronously, before the next Trainer reads
        // them.
        fun attempts(vararg rows: Triple<String, Long, Long>) = context.getSharedPreferences("training-v1", Context.MODE_PRIVATE).edit()
            .putString("attempts", JSONArray(rows.map { JSONObject().put("id", it.first).put("assisted", false).put("time", it.second).put("due", it.third) }).toString())
            .commit()
        // No attempts: the unseen puzzle rated nearest the target of 800.
        Trainer(context).apply { next() }.let { assertEquals("p011", it.state.id) }
        // A due review wins over unseen puzzles.
        attempts(Triple("p019", now - 5_000, now - 1_000))
        Trainer(context).apply { next() }.let { assertEquals("p019", it.state.id) }
        // With every puzzle seen and none due, the least recently tried one.
        val all = Trainer(context).puzzles.map { it.id }
        // Every due time is a day (86,400,000 ms) ahead, so nothing is due. p013 was tried 9
        // seconds ago and the rest 1 second ago.
        attempts(*all.map { Triple(it, if (it == "p013") now - 9_000 else now - 1_000, now + 86_400_000L) }.toTypedArray())
        Trainer(context).apply { next() }.let { assertEquals("p013", it.state.id) }
    }

    @Test
    fun aFilterWithNoPuzzlesKeepsTheOldOne() {
        val trainer = Trainer(context)
        val before = trainer.state
        assertFalse(trainer.configure(1, 2000, 2600, false))
        assertEquals(before, trainer.state)
        assertFalse(trainer.configure(0, 400, 2600, true))
        assertTrue(trainer.configure(5, 400, 2600, false))
        assertEquals("fork", trainer.puzzle.theme)
    }

    @Test
    fun progressResumesAfterARestart() {
        val trainer = trainerOn("p005")
        assertTrue(trainer.play("d1d8"))
        val restarted = Trainer(context)
        // The restarted Trainer is at step 2, after the reply to d1d8, so a5d8 is the next move of
        // that line and finishes the puzzle.
        assertEquals(listOf("p005", 2, trainer.state.fen), restarted.state.run { listOf(id, step, fen) })
        assertTrue(restarted.play("a5d8"))
        assertTrue(restarted.state.done)
    }
}
