/*
 * Describes a piece moving between two squares, with an animatable progress value driving the
 * transition.
 */
package com.dorrefen.ajedrez

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.github.bhlangonijr.chesslib.Piece

internal data class AssessmentMotion(
    val uci: String,
    val from: String,
    val to: String,
    val piece: Piece,
    val progress: Animatable<Float, AnimationVector1D>,
)
