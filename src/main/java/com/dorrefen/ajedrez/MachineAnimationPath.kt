/*
 * Pairs a chesslib Piece with two strings, from and to.
 */
package com.dorrefen.ajedrez

import com.github.bhlangonijr.chesslib.Piece

data class MachineAnimationPath(val from: String, val to: String, val piece: Piece)
