/*
 * One assessment question built on a FEN position, with theme, difficulty, prompt text and an
 * optional source puzzle and target square.
 */
package com.dorrefen.ajedrez

data class AssessmentPrompt(
    val id: String,
    val fen: String,
    val theme: String,
    val difficulty: Int,
    val prompt: String,
    val sourcePuzzleId: String?,
    val targetSquare: String?
)
