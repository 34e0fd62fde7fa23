package com.dorrefen.ajedrez

import org.json.JSONArray

/**
 * Keeps the array's order.
 */
private fun JSONArray.strings(): List<String> =
    buildList {
        for (i in 0 until length()) {
            add(getString(i))
        }
    }

// 0 matches everything, 1..4 are mate-in-N, 5..8 are tactical themes.
fun matchesCategory(p: Puzzle, category: Int): Boolean =
    when (category) {
        0 -> true
        in 1..4 -> p.objective == "mate" && p.mate == category
        5 -> p.objective == "tactical_gain" && p.theme == "fork"
        6 -> p.objective == "tactical_gain" && p.theme == "pin"
        7 -> p.objective == "tactical_gain" && p.theme == "hanging_piece"
        8 -> p.objective == "tactical_gain" && p.theme == "material_gain"
        else -> false
    }
