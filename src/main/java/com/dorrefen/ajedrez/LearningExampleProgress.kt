package com.dorrefen.ajedrez

/**
 * assisted is nullable, so null is a third value distinct from false.
 */
data class LearningExampleProgress(
    val index: Int,
    val positionId: String,
    val solved: Boolean,
    val assisted: Boolean?
)
