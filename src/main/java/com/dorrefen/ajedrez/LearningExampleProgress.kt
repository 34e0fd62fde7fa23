/*
 * Per-example progress; assisted is nullable, so it can stay unset apart from solved.
 */
package com.dorrefen.ajedrez

data class LearningExampleProgress(
    val exampleIndex: Int,
    val puzzleId: String,
    val solved: Boolean,
    val assisted: Boolean?
)
