package com.dorrefen.ajedrez

import org.json.JSONArray
import org.json.JSONObject

fun machineGoalForPuzzle(puzzle: Puzzle): MachinePracticeGoal {
    val verification = puzzle.data.optJSONObject("verification")
    // Goal lines are kept only for "tactical_gain" puzzles whose four verification flags are all
    // true; any missing flag counts as false.
    val strictTacticalGain = puzzle.objective == "tactical_gain" &&
        verification != null &&
        verification.optBoolean("sourceFenFirstMoveApplied", false) &&
        verification.optBoolean("sourceLineLegal", false) &&
        verification.optBoolean("engineBestMoveMatchesSource", false) &&
        verification.optBoolean("motifFromSourceThemes", false)
    // Any objective other than "mate" becomes "tactical", so verifiedLines may be empty for a
    // tactical goal.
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
        // org.json's put drops the key when the value is null, so a null goal leaves no "goal"
        // entry; reading it back then gives a null goal.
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
 * Missing string fields come back as "", and a missing or non-array line becomes an empty list.
 */
internal fun readPracticeContext(json: JSONObject?): MachinePracticeContext? =
    json?.let {
        // resuming is always true here, whatever was stored, because a context read back from JSON
        // is being resumed.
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
