/*
 * Records one answered assessment item, with its outcome and any submitted move.
 */
package com.dorrefen.ajedrez

data class AssessmentAnswer(
    val itemId: String,
    val theme: String,
    val difficulty: Int,
    val status: String,
    val correct: Boolean,
    val assisted: Boolean,
    val moveUci: String?,
)
