/*
 * Describes one assessment puzzle: its position, prompt and hint, goal, and the moves accepted as
 * answers.
 */
package com.dorrefen.ajedrez

data class AssessmentItem(
    val id: String,
    val fen: String,
    val theme: String,
    val difficulty: Int,
    val prompt: String,
    val hint: String,
    val explanation: String,
    val goalType: String,
    val targetSquare: String?,
    val acceptedMoves: List<String>,
    val sourcePuzzleId: String?,
    val rulesVersion: String,
    val exhaustive: Boolean,
)
