/*
 * Runs a chess puzzle trainer on top of Compose state. It loads puzzles from assets and restores
 * progress and attempt history from SharedPreferences. configure, select and next choose a puzzle
 * through candidates and pick, and load resets the per-puzzle progress. play checks the user's
 * moves against the solution line, answers with the opponent's reply and records an attempt when
 * the puzzle ends. Every change that goes through update writes both the state and the whole
 * attempt list back to storage.
 */
package com.dorrefen.ajedrez

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.github.bhlangonijr.chesslib.Board
import com.github.bhlangonijr.chesslib.move.Move
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class Trainer(
    context: Context,
    storageName: String = "training-v1",
) {
    /**
     * A different storageName gives a separate preferences file, so each Trainer instance keeps
     * independent progress.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(storageName, Context.MODE_PRIVATE)
    /**
     * A JSON null mate becomes null. There are always three hints, and missing ones become empty
     * strings. Missing comments become an empty list. The raw object is kept so that alternatives,
     * verifiedLosing and category can be read later.
     */
    val puzzles: List<Puzzle> = JSONArray(context.assets.open("puzzles.json").bufferedReader().readText()).let { array ->
        (0 until array.length()).map { array.getJSONObject(it).run {
            Puzzle(
                getString("id"), getString("fen"), if (isNull("mate")) null else getInt("mate"), getInt("rating"),
                strings(getJSONArray("moves")), strings(getJSONArray("san")), listOf(optString("hint1"), optString("hint2"), optString("hint3")),
                optJSONArray("comments")?.let(::strings).orEmpty(), this
            )
        } }
    }
    /**
     * Attempts are only appended and never removed, so the last entry for an id is its latest
     * attempt.
     */
    var attempts by mutableStateOf(emptyList<Attempt>()); private set
    var state by mutableStateOf(TrainingState()); private set
    /**
     * This throws if state.id matches no puzzle; init only restores ids that exist in puzzles.
     */
    val puzzle get() = puzzles.first { it.id == state.id }
    /**
     * Each access builds a fresh Board from state.fen, so moving pieces on it never changes state.
     */
    val board get() = Board().apply { loadFromFen(state.fen) }
    /**
     * An id is under review while its latest attempt was assisted, so a later clean solve takes it
     * out of review.
     */
    val reviewIds get() = attempts.groupBy { it.id }.filterValues { it.last().assisted }.keys

    init {
        try {
            // Entries without a due field read as 0, which makes them due immediately in pick.
            attempts = JSONArray(prefs.getString("attempts", "[]") ?: "[]").let { array ->
                (0 until array.length()).map { array.getJSONObject(it).run { Attempt(getString("id"), getBoolean("assisted"), getLong("time"), optLong("due")) } }
            }
            val json = JSONObject(prefs.getString("state", "{}") ?: "{}")
            val id = json.optString("id")
            // The saved state is restored only if its puzzle still exists. hint is clamped to
            // 0..1, and message, status and lastMove start fresh.
            if (puzzles.any { it.id == id }) state = TrainingState(id, json.getString("fen"), strings(json.getJSONArray("line")),
                json.getInt("step"), json.getInt("hint").coerceIn(0, 1), json.getBoolean("assisted"), json.getBoolean("done"),
                json.getBoolean("revealed"), json.optInt("solutionStep"), message = "", category = json.optInt("category"),
                low = json.optInt("low", 400), high = json.optInt("high", 2600), review = json.optBoolean("review"),
                target = json.optInt("target", 800))
        } catch (e: Exception) {
            // Attempts parsed before the failure stay loaded; only the state is reset.
            state = TrainingState()
        }
        // With no restored puzzle, training starts on the first mate-in-1 puzzle. This throws if
        // none exists.
        if (state.id.isEmpty()) load(puzzles.first { it.mate == 1 })
    }

    private fun persist() {
        val s = state
        // message, status and lastMove are not saved. commit writes synchronously before
        // returning.
        prefs.edit().putString("state", JSONObject().put("id", s.id).put("fen", s.fen).put("line", JSONArray(s.line))
            .put("step", s.step).put("hint", s.hint).put("assisted", s.assisted).put("done", s.done)
            .put("revealed", s.revealed).put("solutionStep", s.solutionStep).put("category", s.category).put("low", s.low).put("high", s.high).put("review", s.review).put("target", s.target).toString())
            .putString("attempts", JSONArray().also { array -> attempts.forEach { array.put(JSONObject().put("id", it.id).put("assisted", it.assisted).put("time", it.time).put("due", it.due)) } }.toString()).commit()
    }
    /**
     * Assigning state directly, as in configure and select, skips persistence until a later
     * update.
     */
    private fun update(new: TrainingState) { state = new; persist() }
    /**
     * This resets progress only; the filters and target carried in the current state are kept.
     */
    private fun load(p: Puzzle) = update(state.copy(id = p.id, fen = p.fen, line = p.moves, step = 0, hint = 0, assisted = false,
        done = false, revealed = false, solutionStep = 0, message = "", status = "", lastMove = ""))

    fun candidates(category: Int = state.category, low: Int = state.low, high: Int = state.high, review: Boolean = state.review) =
        puzzles.filter { puzzle -> matchesCategory(puzzle, category) && puzzle.rating in low..high && (!review || puzzle.id in reviewIds) }

    fun configure(category: Int, low: Int, high: Int, review: Boolean): Boolean {
        val pool = candidates(category, low, high, review)
        // An empty filter leaves the state completely unchanged and returns false.
        if (pool.isEmpty()) return false
        state = state.copy(category = category, low = low, high = high, review = review)
        // The current puzzle is kept if it still fits the new filter and is unfinished; otherwise
        // a new one is picked.
        if (pool.any { it.id == state.id } && !state.done) persist() else load(pick(pool))
        return true
    }

    // Prefers the earliest due review, then the unseen puzzle closest to the target rating, then the least recently tried one.
    private fun pick(pool: List<Puzzle>): Puzzle {
        val now = System.currentTimeMillis()
        // The current puzzle is excluded, and only the latest attempt's due time counts.
        val due = pool.filter { puzzle -> puzzle.id != state.id && lastAttempt(puzzle.id)?.due?.let { it <= now } == true }
        if (due.isNotEmpty()) return due.minBy { lastAttempt(it.id)!!.due }
        val unseen = pool.filter { it.id !in attempts.map(Attempt::id) && it.id != state.id }
        // Example: with target 800, a 700 puzzle (distance 100) beats a 950 one (distance 150).
        if (unseen.isNotEmpty()) return unseen.minBy { abs(it.rating - state.target) }
        // If the current puzzle is the only candidate, it is returned again. Otherwise the oldest
        // latest attempt wins.
        return pool.filter { it.id != state.id }.ifEmpty { pool }.minBy { lastAttempt(it.id)?.time ?: 0L }
    }
    /**
     * An empty pool keeps the current puzzle and only shows the message.
     */
    fun next() { val pool = candidates(); if (pool.isEmpty()) update(state.copy(message = "Terminaste este repaso. Elegí otra categoría para continuar.")) else load(pick(pool)) }

    private fun lastAttempt(id: String) = attempts.lastOrNull { it.id == id }
    fun hintText(): String {
        val move = state.line.getOrNull(state.step) ?: return ""
        // take(2) is the origin square of the expected move, e.g. "e2" from "e2e4".
        return if (state.hint > 0) "La pieza de ${move.take(2)} juega la próxima jugada. Pulsá Jugar la pista para hacerla." else ""
    }

    /**
     * The first call marks the puzzle assisted and shows the hint. A second call plays the
     * expected move itself.
     */
    fun hint() { if (state.done) return; if (state.hint > 0) { state.line.getOrNull(state.step)?.let(::play); return }
        update(state.copy(hint = 1, assisted = true, message = "")) }

    /**
     * An attempt is recorded only if the puzzle was unfinished. The board returns to the start
     * position so the solution can be stepped through.
     */
    fun reveal() { if (!state.done) record(true)
        update(state.copy(fen = puzzle.fen, assisted = true, done = true, revealed = true, solutionStep = 0, message = "Recorré la solución a tu ritmo.")) }

    fun solutionStep(delta: Int) {
        // Example: with 3 moves, solutionStep 3 and delta +1, step stays 3.
        val step = (state.solutionStep + delta).coerceIn(0, puzzle.moves.size)
        val result = Board().apply { loadFromFen(puzzle.fen) }
        // The position is rebuilt from the start each time by replaying the first step moves.
        puzzle.moves.take(step).forEach { result.doMove(Move(it, result.sideToMove)) }
        update(state.copy(fen = result.fen, solutionStep = step))
    }

    // Spaced repetition: assisted solves come back the next day, clean solves after growing intervals.
    private fun record(assisted: Boolean) {
        val now = System.currentTimeMillis()
        val previous = attempts.count { it.id == state.id && !it.assisted }
        // Only earlier clean solves count. With 0, 1, 2, and 3 or more of them, the interval is 3,
        // 7, 14 and 30 days; an assisted solve is always 1 day.
        val days = if (assisted) 1 else listOf(3, 7, 14, 30)[previous.coerceAtMost(3)]
        attempts = attempts + Attempt(state.id, assisted, now, now + days * 86_400_000L)
    }

    /**
     * Matching is by prefix of the lowercased move string, so "e2" matches "e2e4".
     */
    fun movesFrom(square: String): List<String> = if (state.done) emptyList() else board.legalMoves().map { it.toString().lowercase(Locale.ROOT) }.filter { it.startsWith(square) }

    fun select(id: String, category: Int = state.category, low: Int = state.low, high: Int = state.high, review: Boolean = state.review): Boolean {
        val selected = candidates(category, low, high, review).firstOrNull { it.id == id } ?: return false
        // state is set directly, but load then persists it.
        state = state.copy(category = category, low = low, high = high, review = review); load(selected); return true
    }

    fun play(uci: String): Boolean {
        if (state.done) return false
        val b = board
        // Comparison ignores case. An illegal move leaves the position unchanged and only sets the
        // message.
        val move = b.legalMoves().firstOrNull { it.toString().equals(uci, ignoreCase = true) } ?: return false.also {
            update(state.copy(message = "Movimiento no permitido. Esa pieza no puede moverse allí.", status = "illegal", lastMove = uci))
        }
        val previous = b.fen
        b.doMove(move)
        // Mate ends the puzzle whatever the expected line says, tactical puzzles included.
        // Example: rating 1200 solved with help sets target 1100.
        if (b.isMated) {
            record(state.assisted)
            update(state.copy(fen = b.fen, step = state.step + 1, done = true,
                message = if (puzzle.objective == "mate") "¡Mate! El rey rival no tiene ninguna defensa legal." else "¡Resuelto! También encontraste mate.",
                target = (puzzle.rating + if (state.assisted) -100 else 100).coerceIn(400, 3000), status = "success"))
            return true
        }
        val expected = state.line.getOrNull(state.step)
        // A move that matches keeps the current line; any other legal move must be a listed
        // alternative.
        val activeLine = if (uci == expected) state.line
        else {
            // Alternatives are looked up only while following the main line, keyed by step then
            // move. The new line keeps the first step moves and continues with the alternative.
            val alternative = if (state.line == puzzle.moves)
                puzzle.data.optJSONObject("alternatives")?.optJSONObject(state.step.toString())?.optJSONArray(uci)?.let(::strings)
            else null
            state.line.take(state.step) + (alternative ?: run {
                // A move counts as a verified loss only in mate puzzles on the main line. That
                // marks the puzzle assisted, so a later solve is recorded as assisted.
                val verifiedLoss = puzzle.objective == "mate" && state.line == puzzle.moves && puzzle.data.optJSONObject("verifiedLosing")
                    ?.optJSONArray(state.step.toString())?.let(::strings)?.contains(uci) == true
                return false.also {
                    update(state.copy(fen = previous,
                        assisted = state.assisted || verifiedLoss,
                        message = if (verifiedLoss) "Jugada incorrecta: esta jugada permite que el rival fuerce mate. Volvé a observar las amenazas."
                            else "Jugada legal todavía no evaluada. No cuenta como error; probá otra línea o pedí una pista.",
                        status = if (verifiedLoss) "incorrect" else "unverified", lastMove = if (verifiedLoss) uci else ""))
                }
            })
        }
        // played counts the user's move; the opponent's reply, if the line has one, is read at the
        // next index.
        var played = state.step + 1
        if (played < activeLine.size) {
            val reply = b.legalMoves().firstOrNull { it.toString().equals(activeLine[played], ignoreCase = true) }
                ?: return false.also { update(state.copy(message = "No pudimos continuar esta variante. Consultá la solución.")) }
            b.doMove(reply)
            played += 1
        }
        // Tactical puzzles finish when the line runs out; mate puzzles finish only through the
        // isMated branch.
        if (puzzle.objective == "tactical_gain" && played >= activeLine.size) { record(state.assisted)
            update(state.copy(fen = b.fen, line = activeLine, step = played, hint = 0, done = true,
                message = "¡Resuelto! Encontraste la combinación.", status = "success", lastMove = "")); return true }
        // hint resets so the next move needs a new hint request, while assisted stays set.
        update(state.copy(fen = b.fen, line = activeLine, step = played, hint = 0,
            message = "Bien. El rival respondió: buscá la continuación.", status = "success", lastMove = ""))
        return true
    }

    /**
     * Only storage is cleared; the in-memory state and attempts stay as they are.
     */
    fun resetForTest() { prefs.edit().clear().commit() }
}

/**
 * Copies a JSON array into a list in index order.
 */
private fun strings(array: JSONArray): List<String> =
    buildList {
        for (i in 0 until array.length()) {
            add(array.getString(i))
        }
    }

// 0 matches everything, 1..4 are mate-in-N, 5..8 are tactical themes.
fun matchesCategory(p: Puzzle, category: Int): Boolean =
    when (category) {
        0 -> true
        in 1..4 -> p.objective == "mate" && p.mate == category
        // Themes come from the category key, so a tactical puzzle without one matches only
        // category 0.
        5 -> p.objective == "tactical_gain" && p.theme == "fork"
        6 -> p.objective == "tactical_gain" && p.theme == "pin"
        7 -> p.objective == "tactical_gain" && p.theme == "hanging_piece"
        8 -> p.objective == "tactical_gain" && p.theme == "material_gain"
        else -> false
    }
