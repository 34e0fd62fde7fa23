/*
 * Runs a chess game between the user and an engine, holding the current MachineState in Compose
 * state and saving it to shared preferences on each publish. A game starts in practice mode, as a
 * new game, or from a restored session, and falls back to the start position. A user move passes
 * through play, which checks it against chesslib's legal moves, adjudicates the position, checks
 * any practice goal and publishes. maybeEngine then starts a search whenever the engine is to
 * move. Search results and status reports are dropped unless the generation, engine token and
 * session id still match, and stopEngine advances these counters.
 */
package com.dorrefen.ajedrez

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import com.github.bhlangonijr.chesslib.Board
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mode "practice" needs initialFen, otherwise requireNotNull throws. The factory and random
 * lambdas replace the engine and the reply choice, and engineTurnPauseMs is the shortest time from
 * starting a search to playing its reply.
 */
class MachineGame(
    context: Context,
    mode: String = "resume",
    initialFen: String? = null,
    history: List<String> = emptyList(),
    userColor: String = "white",
    level: String = "1",
    private val onChanged: () -> Unit = {},
    private val engineFactory: (Context, (String) -> Unit) -> MachineEnginePort = { app, status -> MachineEngine(app, status) },
    private val engineTurnPauseMs: Long = 1400,
    startPaused: Boolean = false,
    private val initialPracticeContext: MachinePracticeContext? = null,
    private val random: () -> Double = { Math.random() }
) {
    companion object {
        /**
         * chesslib's Board starts in the standard initial position, so this is the FEN every new
         * or fallback game begins from.
         */
        val START_FEN = Board().fen
    }

    private val appContext = context.applicationContext
    // Holds a single saved game under the key "session", which each publish overwrites.
    private val prefs = appContext.getSharedPreferences("machine-v1", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    // Compose state, so readers of state recompose on every assignment. The setter is private, so
    // only this class replaces the state.
    private val stateHolder = mutableStateOf<MachineState?>(null)
    // While true, maybeEngine returns without searching. Only start() and a newGame made after a
    // state exists clear it.
    private var enginePaused = startPaused
    var state: MachineState?
        get() = stateHolder.value
        private set(value) {
            stateHolder.value = value
        }
    private var engine: MachineEnginePort? = null
    // Identifies the current engine instance. A status callback captures this value and is ignored
    // once stopEngine has advanced it.
    private var engineToken: Long = 0
    // Advanced by each search and each stop. A search result is applied only while this still
    // equals the value captured when that search began.
    private var generation: Long = 0
    // Generation whose engine status reports may be published. It is null after stopEngine, so
    // late reports are dropped.
    private var activeEngineGeneration: Long? = null
    // Pending delayed reply posted to the main handler, kept here so stopEngine can remove it.
    private var delayedMove: Runnable? = null

    // Tries practice, then new, then a restore. If the restore fails, the fallback state is
    // assigned directly rather than through publish, so nothing is saved until the next publish.
    init {
        when {
            mode == "practice" -> startPractice(
                requireNotNull(initialFen), history, userColor, level, initialPracticeContext
            )
            mode == "new" -> newGame(userColor, level)
            !restore() -> {
                state = makeState(START_FEN, emptyList(), userColor, level)
                onChanged()
                if (!enginePaused) maybeEngine()
            }
        }
    }

    // Each access rebuilds the position with machinePosition from baseFen and the moves. Moves
    // played on the returned board do not change state, and the getter throws
    // IllegalArgumentException while state is null.
    val board: Board
        get() = machinePosition(requireNotNull(state).baseFen, requireNotNull(state).moves)

    val levels: Map<Int, MachineLevel>
        get() = MachineLevel.values

    // The defaults keep the current side and level, with level 1 when there is no state. "random"
    // is resolved with Math.random, not the injected random.
    fun newGame(color: String = state?.side ?: "white", chosenLevel: String = (state?.level ?: 1).toString()) {
        stopEngine()
        // The constructor's startPaused holds until start(); a later new game clears the pause.
        if (state != null) enginePaused = false
        // For example, a draw of 0.3 gives "white" and 0.7 gives "black".
        val actual = if (color == "random") if (Math.random() < .5) "white" else "black" else color
        publish(makeState(START_FEN, emptyList(), actual, chosenLevel))
        maybeEngine()
    }

    fun startPractice(
        fen: String,
        history: List<String>,
        color: String,
        chosenLevel: String,
        practiceContext: MachinePracticeContext? = initialPracticeContext
    ) {
        stopEngine()
        // The result is unused here. Any exception it throws escapes before the current state is
        // replaced.
        machinePosition(fen, history)
        val actual = if (color == "random") if (Math.random() < .5) "white" else "black" else color
        // goalPuzzleId comes from the context's puzzleId, and resolvePracticeGoal requires the two
        // to match the goal.
        publish(makeState(fen, history, actual, chosenLevel).copy(
            practiceContext = practiceContext,
            goalPuzzleId = practiceContext?.puzzleId
        ))
        maybeEngine()
    }

    // Throws IllegalArgumentException for a side other than white or black, or for an unparseable
    // level. The outcome is computed from the position, so a finished game comes back finished.
    // Each call gets a fresh session id unless one is given.
    private fun makeState(fen: String, history: List<String>, color: String, chosenLevel: Any?, id: String = UUID.randomUUID().toString()): MachineState {
        require(color == "white" || color == "black")
        val level = MachineLevel.parse(chosenLevel) ?: throw IllegalArgumentException("Nivel de motor inválido.")
        val b = machinePosition(fen, history)
        return MachineState(fen, history.toList(), color, level, MachineLevel.values.getValue(level).profileId, adjudicate(b), sessionId = id)
    }

    // Returns false on any missing or inconsistent field and on any exception, so init can fall
    // back to a fresh game.
    fun restore(): Boolean {
        return try {
            val json = JSONObject(prefs.getString("session", "{}") ?: "{}")
            val version = json.optInt("version")
            // optInt gives 0 for a missing version, so the "{}" default fails here.
            if (version !in 1..2 || json.optString("sessionid").isEmpty()) return false
            val arr = json.getJSONArray("moves")
            val moves = (0 until arr.length()).map { arr.getString(it) }
            // Version 1 levels go through the legacy migration, and version 2 levels are parsed
            // directly.
            val level = if (version == 1) {
                MachineLevel.migrateLegacy(json.opt("level"))
            } else {
                MachineLevel.parse(json.opt("level"))
            } ?: return false
            val restored = makeState(
                json.getString("baseFen"),
                moves,
                json.getString("side"),
                level,
                json.getString("sessionid")
            )
            // A version 2 save is discarded when the level's current profile id differs from the
            // saved one, so the game does not resume under changed engine settings.
            if (version == 2 && json.optString("strengthProfileId") != restored.strengthProfileId) {
                return false
            }
            // Adjudication takes priority. The saved value keeps outcomes the position cannot
            // show, such as "abandoned".
            val savedOutcome = json.optString("outcome")
                .takeIf { it.isNotEmpty() && it != "null" }
            publish(restored.copy(
                outcome = restored.outcome ?: savedOutcome,
                practiceContext = readPracticeContext(json.optJSONObject("practiceContext")),
                goalPuzzleId = json.optString("goalPuzzleId")
                    .takeIf { it.isNotBlank() && it != "null" },
                goalResult = json.optString("goalResult")
                    .takeIf { it == "mate" || it == "tactical" },
                goalAcknowledged = json.optBoolean("goalAcknowledged")
            ))
            // If the engine was to move when the game was saved, its search starts again unless
            // the game is paused.
            maybeEngine(); true
        } catch (_: Exception) { false }
    }
    // Returns false and changes nothing when the game is over, a goal has been reached, the engine
    // is thinking, it is not the user's turn, or the move is not legal. The move is matched
    // without regard to case.
    fun play(uci: String): Boolean {
        val s = state ?: return false
        if (s.outcome != null || s.goalResult != null || s.status == "thinking") return false
        val b = board
        // chesslib's side enum prints as WHITE or BLACK.
        val turn = if (b.sideToMove.toString().equals("WHITE", true)) "white" else "black"
        if (turn != s.side) return false
        val move = b.legalMoves().find { it.toString().equals(uci, true) } ?: return false
        b.doMove(move)
        val moved = s.copy(moves = s.moves + uci, outcome = adjudicate(b), status = "ready", statusMessage = "")
        val result = resolvePracticeGoal(s, moved)
        val next = moved.copy(
            goalResult = result ?: s.goalResult,
            goalAcknowledged = if (result == null) s.goalAcknowledged else false
        )
        // Stopping here keeps a pending engine search or reply from adding a move after the game
        // or goal has ended.
        if (next.goalResult != s.goalResult || next.outcome != null) stopEngine()
        publish(next)
        if (next.outcome == null && next.goalResult == null) maybeEngine()
        return true
    }

    // Moves come back lowercase. For example, a from of "E2" keeps "e2e4" and "e2e3".
    fun legalMoves(from: String? = null) =
        board.legalMoves().map { it.toString().lowercase() }
            .filter { from == null || it.startsWith(from.lowercase()) }

    fun start() {
        enginePaused = false
        maybeEngine()
    }

    // Acts only once per goal result, and later calls leave the state unchanged.
    fun acknowledgeGoal() {
        val s = state ?: return
        if (s.goalResult != null && !s.goalAcknowledged) {
            publish(s.copy(goalAcknowledged = true))
        }
    }

    // Checks mate before the draw tests. Mate means the side to move is mated, so a mated white
    // gives "black-win". isDraw catches the remaining draw conditions chesslib reports.
    private fun adjudicate(b: Board): String? = when {
        b.isMated() -> if (b.sideToMove.toString().equals("WHITE", true)) "black-win" else "white-win"
        b.isStaleMate() -> "draw-stalemate"
        b.isInsufficientMaterial() -> "draw-insufficient-material"
        b.isDraw() -> "draw"
        else -> null
    }

    // The only path that both replaces state and saves it. onChanged runs after the write is
    // queued.
    private fun publish(next: MachineState) {
        state = next
        val arr = JSONArray(); next.moves.forEach(arr::put)
        prefs.edit().putString("session", JSONObject()
            .put("version", 2)
            .put("baseFen", next.baseFen)
            .put("moves", arr)
            .put("side", next.side)
            .put("level", next.level)
            .put("outcome", next.outcome)
            .put("sessionid", next.sessionId)
            .put("strengthProfileId", next.strengthProfileId)
            .put("practiceContext", writePracticeContext(next.practiceContext))
            .put("goalPuzzleId", next.goalPuzzleId ?: JSONObject.NULL)
            .put("goalResult", next.goalResult ?: JSONObject.NULL)
            .put("goalAcknowledged", next.goalAcknowledged)
            .toString()).apply()
        onChanged()
    }

    // Returns "mate", "tactical" or null, and returns null once a result already exists. The base
    // FEN and the puzzle id on the state, the context and the goal must all agree.
    private fun resolvePracticeGoal(before: MachineState, after: MachineState): String? {
        val context = before.practiceContext ?: return null
        val goal = context.goal ?: return null
        if (before.goalResult != null) return null
        if (before.baseFen != goal.baseFen || before.goalPuzzleId != goal.puzzleId ||
            context.puzzleId != goal.puzzleId || goal.puzzleId.isBlank()
        ) return null

        if (after.outcome != null) {
            // before.side is the user's side. For example, side "black" with outcome "black-win"
            // gives "mate", while a draw or a loss gives null.
            return if (after.outcome == "${before.side}-win") "mate" else null
        }
        if (goal.type == "tactical" && goal.verifiedLines.isNotEmpty()) {
            // after.moves must equal a whole non-empty verified line, engine moves included. For
            // example, line [e2e4, e7e5] matches only when exactly those two moves have been
            // played.
            return if (goal.verifiedLines.any { it.isNotEmpty() && after.moves == it }) "tactical" else null
        }
        return null
    }
    // Returns quietly when paused, without state, after an outcome or goal result, or on the
    // user's turn. Otherwise it publishes "loading", reuses or creates the engine, and starts a
    // search.
    private fun maybeEngine() {
        if (enginePaused) return
        val s = state ?: return
        if (s.outcome != null || s.goalResult != null) return
        val turn = if (board.sideToMove.toString().equals("WHITE", true)) "white" else "black"
        if (turn == s.side) return
        // Each search gets a new generation so stale engine callbacks are ignored.
        val gen = ++generation
        val sid = s.sessionId
        val searchStartedAt = SystemClock.uptimeMillis()
        publish(s.copy(status = "loading", statusMessage = ""))
        activeEngineGeneration = gen
        // The engine instance is reused across searches. A new one is built only when none exists,
        // for example after stopEngine, and it captures a new token.
        val port = engine ?: run {
            val token = ++engineToken
            val created = engineFactory(appContext) { status ->
                val liveState = state
                val liveGeneration = activeEngineGeneration
                // A status report is applied only while its engine instance, session and the
                // active search generation are all still current.
                if (liveState != null && liveGeneration != null && engineToken == token &&
                    liveState.sessionId == sid && generation == liveGeneration
                ) {
                    when (status) {
                        "loading" -> publish(liveState.copy(status = "loading", statusMessage = ""))
                        "thinking" -> publish(liveState.copy(status = "thinking", statusMessage = ""))
                        "error" -> updateError(
                            sid,
                            liveGeneration,
                            "No se pudo cargar el motor. Reintentá o volvé."
                        )
                    }
                }
            }
            engine = created
            created
        }
        val machineLevel = MachineLevel.values.getValue(s.level)
        port.search(
            s.baseFen,
            s.moves,
            machineLevel.eloTarget,
            20,
            machineLevel.depth,
            machineLevel.moveTimeMs,
            machineLevel.timeoutMs
        ) { result ->
            val liveState = state ?: return@search
            // Ignores results from a superseded search, from a different session, or after the
            // game has ended.
            if (generation != gen || liveState.sessionId != sid || liveState.outcome != null) return@search
            result.onSuccess { uci ->
                val reply = Runnable {
                    delayedMove = null
                    val liveAfterDelay = state ?: return@Runnable
                    if (generation != gen || liveAfterDelay.sessionId != sid || liveAfterDelay.outcome != null) return@Runnable
                    // The engine's move must be legal before chooseMachineReply may pick another
                    // move for the level. Its choice is checked again.
                    if (uci == null || !legalMoves().contains(uci)) {
                        updateError(sid, gen, "El motor no devolvió una jugada legal.")
                        return@Runnable
                    }
                    val selected = chooseMachineReply(legalMoves(), uci, machineLevel, random)
                    if (selected == null || !legalMoves().contains(selected)) {
                        updateError(sid, gen, "La respuesta del motor no es legal.")
                        return@Runnable
                    }
                    val b = board
                    // The move is matched without regard to case to get chesslib's Move.
                    val internal = b.legalMoves().find { it.toString().equals(selected, true) }
                    if (internal == null) {
                        updateError(sid, gen, "El motor no devolvió una jugada legal.")
                        return@Runnable
                    }
                    b.doMove(internal)
                    val moved = liveAfterDelay.copy(
                        moves = liveAfterDelay.moves + selected,
                        outcome = adjudicate(b),
                        status = "ready",
                        statusMessage = ""
                    )
                    val resolved = resolvePracticeGoal(liveAfterDelay, moved)
                    val next = moved.copy(
                        goalResult = resolved ?: liveAfterDelay.goalResult,
                        goalAcknowledged = if (resolved != null) false else liveAfterDelay.goalAcknowledged
                    )
                    // Same stop rule as a user move, so nothing searches after the game or goal
                    // ends.
                    if (next.goalResult != liveAfterDelay.goalResult || next.outcome != null) {
                        stopEngine()
                    }
                    publish(next)
                    if (next.outcome == null && next.goalResult == null) maybeEngine()
                }
                // Keep the engine's reply from appearing faster than the configured pause.
                val remaining = (
                    engineTurnPauseMs - (SystemClock.uptimeMillis() - searchStartedAt)
                ).coerceAtLeast(0L)
                // For example, with a 1400 ms pause and a 500 ms search the reply is posted 900 ms
                // later. A 2000 ms search gives -600, which is raised to 0, so the reply runs at
                // once inside the callback.
                if (remaining == 0L) {
                    reply.run()
                } else {
                    delayedMove = reply
                    main.postDelayed(reply, remaining)
                }
            }.onFailure { error ->
                updateError(sid, gen, error.message ?: "El motor dejó de responder.")
            }
        }
    }

    // Publishes the error only if the failing search is still the current generation and session.
    private fun updateError(sid: String, gen: Long, message: String) {
        val liveState = state ?: return
        if (generation == gen && liveState.sessionId == sid) {
            publish(liveState.copy(status = "error", statusMessage = message))
        }
    }

    // Stopping first advances the counters, so the old search's callbacks are ignored and the next
    // search builds a new engine.
    fun retry() {
        val s = state ?: return
        if (s.outcome == null && s.goalResult == null) {
            stopEngine(); publish(s.copy(status = "ready", statusMessage = "")); maybeEngine()
        }
    }
    // Refused after a goal is reached. The saved "abandoned" outcome survives restore through
    // savedOutcome.
    fun abandon() {
        val s = state ?: return
        if (s.goalResult != null) return
        stopEngine()
        publish(s.copy(outcome = "abandoned", status = "ready", statusMessage = ""))
    }
    // Only stops the engine, and the saved session stays in preferences.
    fun close() = stopEngine()
    // The counters advance before cancel, so any callback arriving from now on, including one
    // caused by cancel, fails the generation and token checks.
    private fun stopEngine() {
        generation++
        activeEngineGeneration = null
        delayedMove?.let(main::removeCallbacks)
        delayedMove = null
        engineToken++
        engine?.cancel()
        engine = null
    }
}

/**
 * Type is "mate" only for a mate objective. A verified line exists only for tactical_gain with all
 * four verification flags true, and without one resolvePracticeGoal never awards "tactical".
 */
fun machineGoalForPuzzle(puzzle: Puzzle): MachinePracticeGoal {
    val verification = puzzle.data.optJSONObject("verification")
    val strictTacticalGain = puzzle.objective == "tactical_gain" &&
        verification != null &&
        verification.optBoolean("sourceFenFirstMoveApplied", false) &&
        verification.optBoolean("sourceLineLegal", false) &&
        verification.optBoolean("engineBestMoveMatchesSource", false) &&
        verification.optBoolean("motifFromSourceThemes", false)
    return MachinePracticeGoal(
        type = if (puzzle.objective == "mate") "mate" else "tactical",
        verifiedLines = if (strictTacticalGain) listOf(puzzle.moves.toList()) else emptyList(),
        puzzleId = puzzle.id,
        baseFen = puzzle.fen
    )
}

/** Decide si toca mostrar el aviso del objetivo: solo cuando se pasa de no tener
 *  contexto a tenerlo y el aviso aún no se ha confirmado. */
fun shouldPresentGoalDialog(previous: String?, current: String?, acknowledged: Boolean): Boolean =
    previous == null && current != null && !acknowledged

/** Siguiente puzzle del pool distinto al actual. Null si no hay otro. */
fun nextPuzzleFromPool(pool: List<Puzzle>, currentPuzzleId: String): Puzzle? =
    pool.firstOrNull { it.id != currentPuzzleId }

// Serialización del contexto de práctica a JSON.

internal fun writePracticeContext(context: MachinePracticeContext?): JSONObject? =
    context?.let {
        // A null goal is put with a null value, which org.json treats as removing the key, so
        // readPracticeContext finds no goal.
        JSONObject()
            .put("objective", it.objective)
            .put("objectiveType", it.objectiveType)
            .put("category", it.category)
            .put("puzzleId", it.puzzleId)
            .put("userColor", it.userColor)
            .put("provenance", it.provenance)
            .put("resuming", it.resuming)
            .put(
                "goal",
                it.goal?.let { goal ->
                    JSONObject()
                        .put("type", goal.type)
                        .put(
                            "verifiedLines",
                            JSONArray().also { lines ->
                                goal.verifiedLines.forEach { line ->
                                    lines.put(JSONArray(line))
                                }
                            }
                        )
                        .put("puzzleId", goal.puzzleId)
                        .put("baseFen", goal.baseFen)
                }
            )
    }

/**
 * Missing strings become empty through optString, and resuming is always true. A non-array line
 * becomes empty, which resolvePracticeGoal never matches.
 */
internal fun readPracticeContext(json: JSONObject?): MachinePracticeContext? =
    json?.let {
        MachinePracticeContext(
            objective = it.optString("objective"),
            objectiveType = it.optString("objectiveType"),
            category = it.optString("category"),
            puzzleId = it.optString("puzzleId"),
            userColor = it.optString("userColor"),
            provenance = it.optString("provenance"),
            resuming = true,
            goal = it.optJSONObject("goal")?.let { goalJson ->
                MachinePracticeGoal(
                    type = goalJson.optString("type"),
                    verifiedLines = (goalJson.optJSONArray("verifiedLines") ?: JSONArray()).let { lines ->
                        (0 until lines.length()).map { index ->
                            val line = lines.optJSONArray(index) ?: JSONArray()
                            (0 until line.length()).map { moveIndex -> line.getString(moveIndex) }
                        }
                    },
                    puzzleId = goalJson.optString("puzzleId"),
                    baseFen = goalJson.optString("baseFen")
                )
            }
        )
    }
