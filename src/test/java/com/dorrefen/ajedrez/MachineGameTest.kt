/*
 * Tests MachineGame, the game against the engine, mostly with ScriptedEngine in place of a real
 * engine, so each search hands back a preset result at once or none at all. Games get their engine
 * through the engineFactory parameter and have no pause before the engine's turn. The session is
 * saved as JSON under the machine-v1 preferences' session key, which tests read back or seed
 * directly. Cases cover the UI move flow, weakened replies at low levels, castling animation,
 * level parsing, game endings, turn order, error retry, and resuming both saved formats.
 */
package com.dorrefen.ajedrez

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import com.github.bhlangonijr.chesslib.Piece
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An engine that answers each search with the next of the given results. */
internal class ScriptedEngine(results: List<Result<String?>> = emptyList()) : MachineEnginePort {
    /**
     * Results still to hand out, taken from the front.
     */
    val queue = results.toMutableList()
    var searches = 0
    override fun search(fen: String, moves: List<String>, eloTarget: Int?, skillLevel: Int, depth: Int, moveTimeMs: Long, timeoutMs: Long, result: (Result<String?>) -> Unit) {
        // The call is counted before a result is taken. With an empty queue the search is still
        // recorded, but the callback never runs and the game keeps waiting.
        searches++
        queue.removeFirstOrNull()?.let(result)
    }
    override fun cancel() {}
}

@RunWith(RobolectricTestRunner::class)
class MachineGameTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Default mode "resume" restores whatever session is saved; the colour is white and the level
     * 11 unless a test overrides them.
     */
    private fun game(engine: MachineEnginePort, mode: String = "resume", fen: String? = null, color: String = "white", level: String = "11") =
        MachineGame(context, mode, fen, emptyList(), color, level, engineFactory = { _, _ -> engine }, engineTurnPauseMs = 0)

    /**
     * Reads the saved session JSON, or {} when nothing is stored.
     */
    private fun saved() = JSONObject(context.getSharedPreferences("machine-v1", Context.MODE_PRIVATE).getString("session", "{}")!!)

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theEngineAnswersTheUsersMoveOnTheBoard() = runApp {
        tap("homeMachine")
        tap("machineSquare_e2")
        tap("machineSquare_e4")
        // After the user's e2e4 two moves are saved. The second is only checked to be legal from
        // the resulting position, since the engine's choice is not fixed.
        val moves = saved().getJSONArray("moves")
        assertEquals(2, moves.length())
        assertEquals("e2e4", moves.getString(0))
        assertTrue(machinePosition(MachineGame.START_FEN, listOf("e2e4")).legalMoves().any { it.toString() == moves.getString(1) })
    }

    @Test
    fun beginnersSometimesPlayAnotherLegalMove() {
        val legal = listOf("a2a3", "b2b3", "c2c3", "d2d4")
        val beginner = MachineLevel.values.getValue(1)
        val strong = MachineLevel.values.getValue(20)
        // Random draws are supplied in order. At level 1, a first draw of 0.99 keeps the engine's
        // move, while 0.0 switches to another legal move picked by the second draw. A draw of 0.5
        // gives b2b3, and 1.0 gives the last alternative, c2c3.
        assertEquals("d2d4", chooseMachineReply(legal, "d2d4", beginner, sequenceOf(0.99, 0.0).iterator()::next))
        assertEquals("b2b3", chooseMachineReply(legal, "d2d4", beginner, sequenceOf(0.0, 0.5).iterator()::next))
        assertEquals("c2c3", chooseMachineReply(legal, "d2d4", beginner, sequenceOf(0.0, 1.0).iterator()::next))
        // Level 20 keeps the engine's move even on a 0.0 draw. A suggested move that is not among
        // the legal moves, or no suggestion at all, gives null.
        assertEquals("d2d4", chooseMachineReply(legal, "d2d4", strong) { 0.0 })
        assertNull(chooseMachineReply(legal, "e2e4", strong) { 0.0 })
        assertNull(chooseMachineReply(legal, null, beginner) { 0.0 })
    }

    @Test
    fun castlingSlidesTheRookToo() {
        val fen = "r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1"
        // Paths are built for the last move in the list, played from the FEN. Castling yields the
        // king's path and then the rook's, while a plain rook move yields one path.
        assertEquals(
            listOf(MachineAnimationPath("e1", "g1", Piece.WHITE_KING), MachineAnimationPath("h1", "f1", Piece.WHITE_ROOK)),
            machineAnimationPaths(fen, listOf("e1g1")),
        )
        assertEquals(
            listOf(MachineAnimationPath("e8", "c8", Piece.BLACK_KING), MachineAnimationPath("a8", "d8", Piece.BLACK_ROOK)),
            machineAnimationPaths(fen, listOf("e1g1", "e8c8")),
        )
        assertEquals(listOf(MachineAnimationPath("a1", "d1", Piece.WHITE_ROOK)), machineAnimationPaths(fen, listOf("a1d1")))
    }

    @Test
    fun levelsParseAndLegacyLevelsShiftByTen() {
        // parse reads low, medium and high in any case as 14, 17 and 19, and reads 1–20 given as
        // an int or a string. It refuses 21, 0 and other types. migrateLegacy maps the lowercase
        // words the same way but adds 10 to old levels 1–10, so 1 becomes 11 and "10" becomes 20.
        // For 11 or junk it returns null.
        assertEquals(listOf(14, 17, 19, 20, 1, null, null, null), listOf("low", "MEDIUM", "high", "20", 1, 21, "0", true).map(MachineLevel::parse))
        assertEquals(listOf(14, 17, 19, 11, 20, null, null), listOf("low", "medium", "high", 1, "10", 11, "x").map(MachineLevel::migrateLegacy))
    }

    @Test
    fun mateStalemateAndBareKingsEndTheGame() {
        listOf(
            "6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1" to ("a1a8" to "white-win"),
            "7k/8/6Q1/8/8/8/8/K7 w - - 0 1" to ("g6f7" to "draw-stalemate"),
            "7k/8/8/8/8/8/6r1/6K1 w - - 0 1" to ("g1g2" to "draw-insufficient-material"),
        ).forEach { (fen, expected) ->
            val game = game(ScriptedEngine(), mode = "practice", fen = fen)
            // Each FEN is a practice position one move from the end: a back-rank mate, a queen
            // move that stalemates, and the king taking the last rook to leave bare kings.
            assertTrue(game.play(expected.first))
            assertEquals(expected.second, game.state?.outcome)
            // Nothing more is played once the game has ended.
            assertFalse(game.play(game.legalMoves().firstOrNull() ?: "h8g8"))
        }
    }

    @Test
    fun movesAreRefusedOutOfTurn() {
        val engine = ScriptedEngine()
        // As Black in a new game, the engine searches once for White's first move. The scripted
        // queue is empty, so no reply arrives; moves for either colour are refused and none is
        // recorded.
        val game = game(engine, mode = "new", color = "black")
        assertEquals(1, engine.searches)
        assertFalse(game.play("e2e4"))
        assertFalse(game.play("e7e5"))
        assertEquals(emptyList<String>(), game.state?.moves)
    }

    @Test
    fun aNewGameStartedPausedWaitsForStart() {
        val engine = ScriptedEngine()
        // startPaused holds back the engine's opening search until start() is called.
        val game = MachineGame(context, "new", userColor = "black", engineFactory = { _, _ -> engine }, engineTurnPauseMs = 0, startPaused = true)
        assertEquals(0, engine.searches)
        game.start()
        assertEquals(1, engine.searches)
    }

    @Test
    fun anEngineErrorIsShownAndRetried() {
        // The first search fails; the second answers e7e5.
        val engine = ScriptedEngine(listOf(Result.failure(IllegalStateException("El motor se detuvo.")), Result.success("e7e5")))
        val game = game(engine, mode = "new")
        assertTrue(game.play("e2e4"))
        // The failure puts the game in error status with the exception's message, and user moves
        // are refused until retry.
        assertEquals("error" to "El motor se detuvo.", game.state?.let { it.status to it.statusMessage })
        assertFalse(game.play("d2d4"))
        game.retry()
        // The main looper is drained so that any work retry posted has run before the moves are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("e2e4", "e7e5"), game.state?.moves)
        assertEquals("ready", game.state?.status)
    }

    @Test
    fun savedGamesOfBothVersionsResume() {
        val prefs = context.getSharedPreferences("machine-v1", Context.MODE_PRIVATE)
        // Seeds the saved session and builds a resume game from it, returning the restored state.
        fun restoreFrom(json: JSONObject): MachineState? {
            prefs.edit().putString("session", json.toString()).commit()
            return game(ScriptedEngine()).state
        }
        // Fields shared by both formats. Each case copies base through toString, so its own puts
        // stay out of the other cases.
        val base = JSONObject().put("sessionid", "s1").put("baseFen", MachineGame.START_FEN)
            .put("moves", org.json.JSONArray(listOf("e2e4", "e7e5"))).put("side", "white")
        // Version 1 stores the level as a word, which migrates so that medium becomes 17.
        val v1 = restoreFrom(JSONObject(base.toString()).put("version", 1).put("level", "medium"))
        assertEquals(Triple("s1", 17, listOf("e2e4", "e7e5")), v1?.let { Triple(it.sessionId, it.level, it.moves) })
        // Version 2 stores a numeric level with a strength profile id, and resumes when that id
        // fits level 13.
        val v2 = restoreFrom(JSONObject(base.toString()).put("version", 2).put("level", 13).put("strengthProfileId", "stockfish19-elo-1700"))
        assertEquals("s1" to 13, v2?.let { it.sessionId to it.level })
        // A profile that no longer matches its level starts a fresh game instead.
        val changed = restoreFrom(JSONObject(base.toString()).put("version", 2).put("level", 13).put("strengthProfileId", "stockfish19-elo-1500"))
        // The fresh game has no moves and a different session id.
        assertEquals(emptyList<String>(), changed?.moves)
        assertFalse(changed?.sessionId == "s1")
    }
}
