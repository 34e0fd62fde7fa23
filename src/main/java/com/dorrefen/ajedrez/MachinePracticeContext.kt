/*
 * Immutable holder for one practice setup; resuming defaults to false and goal to null.
 */
package com.dorrefen.ajedrez

data class MachinePracticeContext(
    val objective: String,
    val objectiveType: String,
    val category: String,
    val puzzleId: String,
    val userColor: String,
    val provenance: String,
    val resuming: Boolean = false,
    val goal: MachinePracticeGoal? = null
)
