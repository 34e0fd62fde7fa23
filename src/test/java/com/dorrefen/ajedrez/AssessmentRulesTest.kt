/*
 * Unit-tests the assessment rule functions and the adaptive AssessmentController.
 * certifyAssessmentItem must accept an item only when its listed moves are exactly the legal moves
 * meeting its goal, the goal fits the theme, and the position can still be played; it returns
 * those moves sorted. evaluateAssessmentMove judges any legal move by the goal rather than by the
 * list. recommendAssessmentLevel maps unassisted correct answers, and how many of them were hard,
 * to a level and a confidence. AssessmentControllerRulesTest runs the controller over small
 * hand-built banks to check difficulty adaptation, hints and restoring saved sessions.
 */
package com.dorrefen.ajedrez

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Positions shared by the tests below; each one certifies with the moves given next to it.
private const val ROOK_CHECK = "8/3p2p1/4k3/4p3/8/8/5PPP/1R4K1 w - - 0 1" // check: b1b6
private const val BISHOP_CHECKS = "r5k1/p5pp/5p2/8/8/3B4/5PPP/6K1 w - - 0 1" // check: d3c4, d3h7
private const val LOOSE_KNIGHT = "6k1/5pp1/7p/3n4/8/8/5PPP/3R2K1 w - - 0 1" // safe_capture: d1d5
private const val KNIGHT_ON_RIM = "6k1/p4ppp/3p4/1p6/N7/8/2P2PPP/6K1 w - - 0 1" // save_piece a4: a4b2, a4c3
private const val BACK_RANK = "6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - 0 1" // mate_one: a1a8
private const val KNIGHT_FORK = "r3k2r/pp3ppp/8/3N4/8/8/5PPP/6K1 w - - 0 1" // fork_check a8: d5c7

/**
 * Builds an AssessmentItem with fixed prompt, hint and explanation text. Arguments are positional,
 * so their order must follow AssessmentItem's constructor. The rules constant and true are passed
 * unchanged for every test item.
 */
private fun item(
    fen: String,
    goal: String,
    theme: String,
    accepted: List<String>,
    target: String? = null,
    id: String = "item",
    difficulty: Int = 1,
    source: String? = null,
) = AssessmentItem(
    id, fen, theme, difficulty, "Objetivo", "Pista", "Explicación", goal, target, accepted, source,
    ASSESSMENT_RULES, true,
)

/**
 * Exercises the rule functions directly on hand-written FENs, with no controller or stored state.
 */
class AssessmentRulesTest {

    // certifyAssessmentItem

    @Test
    fun certifiesOnlyTheExactSetOfSolutions() {
        // The certified list comes back sorted, d3c4 before d3h7, whatever order the item lists
        // them in.
        assertEquals(listOf("d3c4", "d3h7"), certifyAssessmentItem(item(BISHOP_CHECKS, "check", "threat", listOf("d3h7", "d3c4"))))
        // A missing solution and an extra move both refuse the item; d3e4 is legal but gives no
        // check.
        assertNull("missing d3h7", certifyAssessmentItem(item(BISHOP_CHECKS, "check", "threat", listOf("d3c4"))))
        assertNull("extra d3e4", certifyAssessmentItem(item(BISHOP_CHECKS, "check", "threat", listOf("d3c4", "d3h7", "d3e4"))))
    }

    @Test
    fun rejectsAGoalUnderTheWrongTheme() {
        // The same back-rank mate certifies only under the mate theme. A knight fork with check
        // aimed at a8 is refused under the capture theme.
        assertNotNull(certifyAssessmentItem(item(BACK_RANK, "mate_one", "mate", listOf("a1a8"))))
        assertNull(certifyAssessmentItem(item(BACK_RANK, "mate_one", "threat", listOf("a1a8"))))
        assertNull(certifyAssessmentItem(item(KNIGHT_FORK, "fork_check", "capture", listOf("d5c7"), "a8")))
    }

    @Test
    fun rejectsItemsThatCannotBePlayed() {
        // Black is already mated, so no question can start from here.
        assertNull(certifyAssessmentItem(item("R5k1/5ppp/8/8/8/8/5PPP/6K1 b - - 0 1", "check", "threat", listOf("g8h8"))))
        // King and bishop against king is already a draw, although the bishop could still give check.
        assertNull(certifyAssessmentItem(item("8/8/8/4k3/8/8/8/2B1K3 w - - 0 1", "check", "threat", listOf("c1b2", "c1f4"))))
        // Adding a rook on d1 gives White mating material, so the bishop checks plus the rook
        // check d1d5 now certify.
        assertNotNull(certifyAssessmentItem(item("8/8/8/4k3/8/8/8/2BRK3 w - - 0 1", "check", "threat", listOf("c1b2", "c1f4", "d1d5"))))
        // An unparsable FEN yields null rather than an exception.
        assertNull(certifyAssessmentItem(item("not a fen", "check", "threat", listOf("b1b6"))))
        // Two white kings.
        assertNull(certifyAssessmentItem(item("8/3p2p1/4k3/4p3/8/8/5PPP/1R2K1K1 w - - 0 1", "check", "threat", listOf("b1b6"))))
    }

    // evaluateAssessmentMove

    @Test
    fun promotionTextIsNotALegalAnswer() {
        // Queening on e8 would check the king on a8, yet the text e7e8q is reported as neither
        // legal nor correct.
        val promotion = item("k7/4P3/8/8/8/8/8/4K3 w - - 0 1", "check", "threat", listOf("e7e8q"))
        val result = evaluateAssessmentMove(promotion, "e7e8q")
        assertFalse(result.legal)
        assertFalse(result.correct)
    }

    @Test
    fun illegalMoveIsRejectedWithoutAPosition() {
        // A rook cannot move diagonally from a1 to b2, so the move is illegal, and no resulting
        // position is produced.
        val result = evaluateAssessmentMove(item(BACK_RANK, "mate_one", "mate", listOf("a1a8")), "a1b2")
        assertFalse(result.legal)
        assertFalse(result.correct)
        assertNull(result.positionFen)
    }

    @Test
    fun moveThatMeetsTheGoalCountsEvenWhenNotListed() {
        // The item lists only d3c4, yet d3h7 also gives check and counts as correct. The quiet
        // d3e4 is legal but wrong, so correctness follows the goal, not the list.
        val partial = item(BISHOP_CHECKS, "check", "threat", listOf("d3c4"))
        val unlisted = evaluateAssessmentMove(partial, "d3h7")
        assertTrue(unlisted.legal)
        assertTrue(unlisted.correct)
        val quiet = evaluateAssessmentMove(partial, "d3e4")
        assertTrue(quiet.legal)
        assertFalse(quiet.correct)
    }

    // recommendAssessmentLevel

    /** Three answers per theme (15 in all): the first `correct` are right, `hard` of them at difficulty 3. */
    private fun fifteen(correct: Int, hard: Int = 0): List<AssessmentAnswer> =
        (0 until 15).map { i ->
            val right = i < correct
            // Using i % 5 cycles the answers through the five themes, three each. An answer gets
            // difficulty 3 only when its index is below both correct and hard. For example,
            // fifteen(13, 4) has q0–q3 right at difficulty 3, q4–q12 right at 1, and q13 and q14
            // wrong.
            AssessmentAnswer("q$i", ASSESSMENT_THEMES[i % 5], if (right && i < hard) 3 else 1,
                if (right) "correct" else "incorrect", right, false, "a1a2")
        }

    // A skipped answer has outcome "skipped", counts as not correct and carries no move. correct
    // is true only when the answer was not skipped.
    private fun answer(theme: String, correct: Boolean = true, assisted: Boolean = false, skipped: Boolean = false) =
        AssessmentAnswer("q", theme, 1, if (skipped) "skipped" else if (correct) "correct" else "incorrect",
            correct && !skipped, assisted, if (skipped) null else "a1a2")

    @Test
    fun levelThresholds() {
        // Each triple is (correct answers, how many of them at difficulty 3, expected level).
        // Thirteen right with 4 hard gives 12, but with 3 hard only 11. Eleven right with 2 hard
        // gives 11, but with 1 hard only 9. Four or fewer right give level 1.
        val expected = listOf(
            Triple(13, 4, 12), Triple(12, 4, 11), Triple(13, 3, 11), Triple(11, 2, 11), Triple(11, 1, 9), Triple(9, 0, 9),
            Triple(8, 0, 7), Triple(7, 0, 7), Triple(6, 0, 4), Triple(5, 0, 4), Triple(4, 0, 1),
        )
        // The second argument to recommendAssessmentLevel is 0 in every test here and is never
        // varied.
        expected.forEach { (correct, hard, level) ->
            assertEquals("$correct correct, $hard hard", level, recommendAssessmentLevel(fifteen(correct, hard), 0).suggestedLevel)
        }
    }

    @Test
    fun needsTwoIndependentAnswersPerThemeAndTenInAll() {
        // Ten unassisted right answers, two per theme, are enough for initial confidence.
        val twoEach = ASSESSMENT_THEMES.flatMap { listOf(answer(it), answer(it)) }
        assertEquals("initial", recommendAssessmentLevel(twoEach, 0).confidence)
        // Thirteen answers, but threat has only one.
        val oneThreat = twoEach.drop(1) + ASSESSMENT_THEMES.drop(1).map { answer(it) }
        // drop(1) removes one threat answer, and the four answers added skip threat. That leaves
        // 13 answers with a single threat answer, which gives insufficient confidence and no
        // level.
        val short = recommendAssessmentLevel(oneThreat, 0)
        assertEquals("insufficient", short.confidence)
        assertNull(short.suggestedLevel)
    }

    @Test
    fun assistedAndSkippedAnswersDoNotCount() {
        // Nine answers: one for threat and two for each other theme. An assisted or skipped tenth
        // threat answer is counted in its own total but still leaves the result insufficient.
        val base = ASSESSMENT_THEMES.flatMap { listOf(answer(it)) } + ASSESSMENT_THEMES.drop(1).map { answer(it) }
        val assisted = recommendAssessmentLevel(base + answer("threat", assisted = true), 0)
        assertEquals("insufficient", assisted.confidence)
        assertEquals(1, assisted.assistedCount)
        val skipped = recommendAssessmentLevel(base + answer("threat", skipped = true), 0)
        assertEquals("insufficient", skipped.confidence)
        assertEquals(1, skipped.skippedCount)
        // Ten unassisted answers with only four right stay at level 1 however many assisted ones are right.
        val weak = ASSESSMENT_THEMES.flatMap { listOf(answer(it, correct = it in ASSESSMENT_THEMES.take(4)), answer(it, correct = false)) }
        // Five assisted right answers, one per theme, are added on top and do not lift the level
        // above 1.
        val helped = ASSESSMENT_THEMES.map { answer(it, assisted = true) }
        val result = recommendAssessmentLevel(weak + helped, 0)
        assertEquals("initial", result.confidence)
        assertEquals(1, result.suggestedLevel)
    }
}

/**
 * Runs the controller on the Robolectric application context. Sessions persist in its shared
 * preferences, so a second controller built in the same test restores what the first one saved.
 */
@RunWith(RobolectricTestRunner::class)
class AssessmentControllerRulesTest {

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * The 1 and the two constant lambdas are passed unchanged in every test. excluded holds source
     * puzzle ids, as used in anExcludedSourceMakesTheRestoredAnswerAssisted.
     */
    private fun controller(items: List<AssessmentItem>, excluded: Set<String> = emptySet()) =
        AssessmentController(context, items, 1, excluded, { 1_000L }, { 42L })

    /**
     * Maps the controller's current item back to the test's own item by id, to reach its accepted
     * moves. The !! fails the test if no question is active.
     */
    private fun current(controller: AssessmentController, items: List<AssessmentItem>) =
        items.first { it.id == controller.state.currentItem!!.id }

    private fun answerRight(controller: AssessmentController, items: List<AssessmentItem>) {
        // answerMove returns true once it takes the move as an answer. continueAssessment then
        // brings up the next question.
        assertTrue(controller.answerMove(current(controller, items).acceptedMoves.first()))
        controller.continueAssessment()
    }

    // g1f1 is legal and meets no goal in ROOK_CHECK and LOOSE_KNIGHT.
    private fun answerWrong(controller: AssessmentController) {
        assertTrue(controller.answerMove("g1f1"))
        controller.continueAssessment()
    }

    /** Two difficulty-1 items per theme plus one at 2 and one at 3, so every level can still be chosen. */
    private val ladder =
        listOf(1, 1, 2, 3).mapIndexed { i, d -> item(ROOK_CHECK, "check", "threat", listOf("b1b6"), id = "threat-$i", difficulty = d) } +
            listOf(1, 1, 2, 3).mapIndexed { i, d -> item(LOOSE_KNIGHT, "safe_capture", "capture", listOf("d1d5"), id = "capture-$i", difficulty = d) }

    @Test
    fun twoUnassistedCorrectAnswersRaiseTheTargetAndAMissLowersIt() {
        // With the initial target at difficulty 1, a threat item comes first and a capture item
        // second. After two unassisted right answers the next item is at difficulty 2, and one
        // miss drops it back to 1.
        val c = controller(ladder)
        assertTrue(c.startNew())
        assertEquals("threat", c.state.currentItem!!.theme)
        answerRight(c, ladder)
        assertEquals("capture", c.state.currentItem!!.theme)
        answerRight(c, ladder)
        assertEquals(2, c.state.currentItem!!.difficulty)
        answerWrong(c)
        assertEquals(1, c.state.currentItem!!.difficulty)
    }

    @Test
    fun aHintKeepsTheTarget() {
        // One right answer followed by a hinted right answer is not two unassisted right answers,
        // so the target stays at 1.
        val c = controller(ladder)
        c.startNew()
        answerRight(c, ladder)
        c.requestHint()
        answerRight(c, ladder)
        assertEquals(1, c.state.currentItem!!.difficulty)
    }

    /** Two items per theme: a full run ends after ten questions with enough evidence. */
    private val everyTheme = (1..2).flatMap { n ->
        listOf(
            item(ROOK_CHECK, "check", "threat", listOf("b1b6"), id = "threat-$n", source = "p-threat-$n"),
            item(LOOSE_KNIGHT, "safe_capture", "capture", listOf("d1d5"), id = "capture-$n", source = "p-capture-$n"),
            item(KNIGHT_ON_RIM, "save_piece", "defense", listOf("a4b2", "a4c3"), "a4", id = "defense-$n"),
            item(BACK_RANK, "mate_one", "mate", listOf("a1a8"), id = "mate-$n"),
            item(KNIGHT_FORK, "fork_check", "tactic", listOf("d5c7"), "a8", id = "tactic-$n"),
        )
    }

    @Test
    fun aChangedBankDropsTheSavedSessionButKeepsTheLastValidResult() {
        val first = controller(everyTheme)
        first.startNew()
        // Answers everything right until the status leaves in_progress. With two items per theme,
        // that completed run stores a lastValidResult with initial confidence.
        while (first.state.status == "in_progress") answerRight(first, everyTheme)
        assertEquals("completed", first.state.status)
        val valid = first.state.lastValidResult!!
        assertEquals("initial", valid.confidence)
        // A second session is started and advanced one question, so a session in progress is saved
        // that restore can later drop.
        first.startNew()
        answerRight(first, everyTheme)

        // Changing one item's prompt means the saved session no longer matches the bank. restore
        // therefore returns to intro, clears sessionId and says the session cannot be resumed,
        // while the earlier valid result survives.
        val changed = everyTheme.map { if (it.id == "mate-1") it.copy(prompt = "Otro objetivo") else it }
        val second = controller(changed)
        val state = second.restore()
        assertEquals("intro", state.status)
        assertNull(state.sessionId)
        assertTrue(state.message, state.message.contains("no se puede reanudar"))
        assertEquals(valid, state.lastValidResult)
        // The dropped session is gone from storage as well.
        assertEquals("intro", controller(changed).restore().status)
    }

    @Test
    fun anExcludedSourceMakesTheRestoredAnswerAssisted() {
        val first = controller(everyTheme)
        first.startNew()
        // The first question's source puzzle id is read here so that a later controller can
        // exclude it.
        val source = first.state.currentItem!!.sourcePuzzleId!!

        // Restoring with nothing excluded resumes the question as unassisted.
        val same = controller(everyTheme).restore()
        assertEquals("in_progress", same.status)
        assertFalse(same.assisted)

        // Excluding that source makes the restored question assisted, so a right answer adds to
        // assistedCount and leaves unassistedCount at 0.
        val second = controller(everyTheme, setOf(source))
        val state = second.restore()
        assertEquals("in_progress", state.status)
        assertTrue(state.assisted)
        assertTrue(state.message, state.message.contains("asistida"))
        assertTrue(second.answerMove(current(second, everyTheme).acceptedMoves.first()))
        assertEquals(1, second.state.assistedCount)
        assertEquals(0, second.state.unassistedCount)
    }
}
