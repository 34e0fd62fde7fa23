/*
 * Holds one puzzle's parsed fields plus its raw JSON object. It derives the objective, theme and
 * display label from that object, falling back to defaults when keys are absent.
 */
package com.dorrefen.ajedrez

import org.json.JSONObject

data class Puzzle(
    val id: String,
    val fen: String,
    val mate: Int?,
    val rating: Int,
    val moves: List<String>,
    val san: List<String>,
    val hints: List<String>,
    val comments: List<String>,
    val data: JSONObject
) {
    /**
     * An explicit "objective" key wins. Otherwise a null mate count means "tactical_gain" and any
     * mate count means "mate".
     */
    val objective: String
        get() = data.optString("objective", if (mate == null) "tactical_gain" else "mate")

    val theme: String
        get() = data.optString("category", "mate")

    val label: String
        get() = if (objective == "mate") {
            "Mate en $mate"
        } else {
            // Only non-mate puzzles reach here, so a tactical puzzle with no category key has
            // theme "mate" and shows "Táctica".
            when (theme) {
                "material_gain" -> "Ganancia material"
                "fork" -> "Doble ataque"
                "pin" -> "Clavada"
                "hanging_piece" -> "Pieza indefensa"
                else -> "Táctica"
            }
        }
}
