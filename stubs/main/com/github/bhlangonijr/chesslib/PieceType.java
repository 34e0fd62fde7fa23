// Stand-in for com.github.bhlangonijr.chesslib (not served by any reachable registry):
// it hands the chess rules to io.github.wolfraam:chessgame.
package com.github.bhlangonijr.chesslib;

/** Kind of piece regardless of colour; NONE stands for an empty square. */
public enum PieceType {
    PAWN,
    KNIGHT,
    BISHOP,
    ROOK,
    QUEEN,
    KING,
    NONE
}
