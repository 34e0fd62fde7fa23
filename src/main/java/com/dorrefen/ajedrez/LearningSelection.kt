package com.dorrefen.ajedrez

/** A selected example; this is navigation state, not a completed-example result. */
data class LearningSelection(
    val moduleId: String,
    val exampleIndex: Int,
    val puzzleId: String,
)
