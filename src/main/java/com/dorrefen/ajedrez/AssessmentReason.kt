/*
 * Per-theme tally of independent answers, correct answers and correct answers at difficulty 3.
 */
package com.dorrefen.ajedrez

data class AssessmentReason(
    val theme: String,
    val independentAnswers: Int,
    val correct: Int,
    val difficulty3Correct: Int
)
