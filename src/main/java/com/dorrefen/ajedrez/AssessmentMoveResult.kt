/*
 * Records whether a move was legal and correct, plus an optional position FEN and a reason text.
 */
package com.dorrefen.ajedrez

data class AssessmentMoveResult(
    val legal: Boolean,
    val correct: Boolean,
    val positionFen: String? = null,
    val reason: String = ""
)
