/*
 * Immutable value bundling a session id, FEN, move count, from and to strings, side and choices.
 */
package com.dorrefen.ajedrez

data class MachinePromotionRequest(
    val sessionId: String,
    val fen: String,
    val moveCount: Int,
    val from: String,
    val to: String,
    val side: String,
    val choices: List<String>,
)
