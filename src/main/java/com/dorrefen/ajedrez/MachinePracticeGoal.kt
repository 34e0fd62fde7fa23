/*
 * Immutable value holding a goal type and puzzle id with a base FEN and nested string lines.
 */
package com.dorrefen.ajedrez

data class MachinePracticeGoal(
    val type: String,
    val verifiedLines: List<List<String>>,
    val puzzleId: String,
    val baseFen: String,
)
