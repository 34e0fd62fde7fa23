/*
 * Carries a piece with the origin and target squares of a move.
 */
package com.dorrefen.ajedrez

import com.github.bhlangonijr.chesslib.Piece

private data class TrainerMoveAnimation(
    val from: String,
    val to: String,
    val piece: Piece
)
