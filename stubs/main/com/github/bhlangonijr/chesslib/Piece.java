// Stand-in for com.github.bhlangonijr.chesslib (not served by any reachable registry):
// it hands the chess rules to io.github.wolfraam:chessgame.
package com.github.bhlangonijr.chesslib;

/** A coloured piece; NONE stands for an empty square and has no side. */
public enum Piece {
    WHITE_PAWN(Side.WHITE, PieceType.PAWN),
    WHITE_KNIGHT(Side.WHITE, PieceType.KNIGHT),
    WHITE_BISHOP(Side.WHITE, PieceType.BISHOP),
    WHITE_ROOK(Side.WHITE, PieceType.ROOK),
    WHITE_QUEEN(Side.WHITE, PieceType.QUEEN),
    WHITE_KING(Side.WHITE, PieceType.KING),
    BLACK_PAWN(Side.BLACK, PieceType.PAWN),
    BLACK_KNIGHT(Side.BLACK, PieceType.KNIGHT),
    BLACK_BISHOP(Side.BLACK, PieceType.BISHOP),
    BLACK_ROOK(Side.BLACK, PieceType.ROOK),
    BLACK_QUEEN(Side.BLACK, PieceType.QUEEN),
    BLACK_KING(Side.BLACK, PieceType.KING),
    NONE(null, PieceType.NONE);

    private final Side side;
    private final PieceType type;

    Piece(Side side, PieceType type) {
        this.side = side;
        this.type = type;
    }

    /** The piece of the given side and type, or NONE if there is no such piece. */
    public static Piece of(Side side, PieceType type) {
        for (Piece piece : values()) {
            if (piece.side == side && piece.type == type) {
                return piece;
            }
        }
        return NONE;
    }

    public PieceType getPieceType() {
        return type;
    }

    /** WHITE or BLACK; null for NONE, so it never equals a real side. */
    public Side getPieceSide() {
        return side;
    }
}
