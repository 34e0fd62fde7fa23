/*
 * Immutable value holding a starting FEN, a string history and a user color.
 */
package com.dorrefen.ajedrez

data class MachinePracticePosition(
    val initialFen: String,
    val history: List<String>,
    val userColor: String,
)
