/*
 * Carries a piece, its origin and target squares, and a Compose Animatable tracking its progress
 * between them.
 */
package com.dorrefen.ajedrez

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.github.bhlangonijr.chesslib.Piece

private data class TrainerMovingPiece(
    val from: String,
    val to: String,
    val piece: Piece,
    val progress: Animatable<Float, AnimationVector1D>
)
