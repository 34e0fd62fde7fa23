/*
 * Immutable snapshot of one training session: its position string, move line, step and hint
 * counters, and flags, with low 400, high 2600 and target 800 defaults.
 */
package com.dorrefen.ajedrez

/**
 * Being a data class, a change is made with copy(), which keeps every field not named.
 */
data class TrainingState(
    val id: String = "",
    val fen: String = "",
    val line: List<String> = emptyList(),
    val step: Int = 0,
    val hint: Int = 0,
    val assisted: Boolean = false,
    val done: Boolean = false,
    val revealed: Boolean = false,
    val solutionStep: Int = 0,
    val message: String = "",
    val category: Int = 0,
    val low: Int = 400,
    val high: Int = 2600,
    val review: Boolean = false,
    val target: Int = 800,
    val status: String = "",
    val lastMove: String = ""
)
