/*
 * Tests MachineEngine, the commands its bridge lets through, and how a strength setting becomes
 * UCI options. The engine tests run real searches under Robolectric. The search helper idles the
 * main looper in 20 ms steps until the callback has set a result or 30 seconds pass, then closes
 * the engine. The allowlist test lists command strings that LocalStockfishBridge.isAllowedCommand
 * must accept or refuse, which pins down the numeric ranges it enforces.
 */
package com.dorrefen.ajedrez

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MachineEngineTest {
    // Black plays a7a6; then white mates with e1e8.
    private val mateInOne = "6k1/p4ppp/8/8/8/8/5PPP/4R1K1 b - - 0 1"

    /** Searches with the engine run by node, driving the main looper no faster than real time. */
    private fun search(fen: String, moves: List<String>, depth: Int, moveTimeMs: Long, timeoutMs: Long): Result<String?> {
        val engine = MachineEngine(RuntimeEnvironment.getApplication())
        var result: Result<String?>? = null
        // Passes a null Elo target and skill level 20, then the depth, move time and timeout under
        // test.
        engine.search(fen, moves, null, 20, depth, moveTimeMs, timeoutMs) { result = it }
        // This 30-second limit is separate from the engine's own timeout; if no result arrives by
        // then, error() fails the test.
        val deadline = System.currentTimeMillis() + 30_000
        while (result == null && System.currentTimeMillis() < deadline) {
            // Each pass advances the looper clock by 20 ms and also sleeps 20 ms, so looper time
            // never gets ahead of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        engine.close()
        shadowOf(Looper.getMainLooper()).idle()
        return result ?: error("no result from the engine")
    }

    @Test
    fun theEngineFindsTheMate() {
        assertEquals("e1e8", search(mateInOne, listOf("a7a6"), depth = 10, moveTimeMs = 500, timeoutMs = 10_000).getOrThrow())
    }

    @Test
    fun aSearchPastItsTimeoutFails() {
        val start = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"
        // From the start position, a 300 ms timeout against a 5-second move time at depth 30 must
        // fail with the timeout message.
        val result = search(start, emptyList(), depth = 30, moveTimeMs = 5_000, timeoutMs = 300)
        assertEquals("Engine search timed out. Retry.", result.exceptionOrNull()?.message)
    }

    /** A position command of this length (the FEN's piece field is not checked beyond its letters). */
    private fun longPosition(length: Int) = "position fen ${"8".repeat(length - 23)} w - - 0 1"

    @Test
    fun onlyAllowlistedCommandsReachTheEngine() {
        // Accepted values run from Elo 1320 to 3190, skill 0 to 20, depth 1 to 30 and movetime 100
        // to 30000. Startpos and FEN positions with UCI moves, including a promotion, are
        // accepted. longPosition builds a command of exactly the given length, 13 + (length − 23)
        // + 10 characters, so 6000 passes.
        listOf(
            "uci", "isready", "ucinewgame", "stop",
            "setoption name UCI_Elo value 1320", "setoption name UCI_Elo value 3190",
            "setoption name Skill Level value 0", "setoption name Skill Level value 20",
            "go depth 1 movetime 100", "go depth 30 movetime 30000", "go movetime 2500", "go depth 12",
            "position startpos", "position startpos moves e2e4 e7e5",
            "position fen $mateInOne moves a7a6 e1e8", "position fen 8/P7/8/8/8/8/8/k6K w - - 0 1 moves a7a8q",
            longPosition(6_000),
        ).forEach { assertTrue(it, LocalStockfishBridge.isAllowedCommand(it)) }
        // Refused commands include values one step outside each range, go infinite and a square
        // off the board. Any text holding a newline is refused, as are quote-laden text, other
        // options such as Threads, an unlisted command and a 6001-character position.
        listOf(
            "setoption name UCI_Elo value 1319", "setoption name UCI_Elo value 3191",
            "setoption name Skill Level value 21", "setoption name Skill Level value -1",
            "go depth 0", "go depth 31", "go movetime 99", "go movetime 30001", "go infinite",
            "go depth 31 movetime 1000", "go depth 10 movetime 30001",
            "position startpos moves e2e9", "position fen $mateInOne\nquit", "uci\nquit",
            "uci\"); alert(1); (\"", "setoption name Threads value 64", "eval",
            longPosition(6_001),
        ).forEach { assertFalse(it, LocalStockfishBridge.isAllowedCommand(it)) }
    }

    @Test
    fun strengthIsAnEloTargetOrElseASkillLevel() {
        // With an Elo target, strength is limited and the skill level is ignored, so 99 passes.
        // Without one, limiting is turned off and the skill level is set instead.
        assertEquals(
            listOf("setoption name UCI_LimitStrength value true", "setoption name UCI_Elo value 1500"),
            machineStrengthCommands(1500, 99),
        )
        assertEquals(
            listOf("setoption name UCI_LimitStrength value false", "setoption name Skill Level value 7"),
            machineStrengthCommands(null, 7),
        )
        // An Elo or skill level outside the same ranges the allowlist enforces throws
        // IllegalArgumentException.
        listOf(1319 to 5, 3191 to 5, null to -1, null to 21).forEach { (elo, skill) ->
            assertTrue(runCatching { machineStrengthCommands(elo, skill) }.exceptionOrNull() is IllegalArgumentException)
        }
    }
}
