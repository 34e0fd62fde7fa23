// Stand-in for com.github.bhlangonijr.chesslib (not served by any reachable registry):
// it hands the chess rules to io.github.wolfraam:chessgame.
package com.github.bhlangonijr.chesslib.move;

import com.github.bhlangonijr.chesslib.Piece;
import com.github.bhlangonijr.chesslib.PieceType;
import com.github.bhlangonijr.chesslib.Side;
import com.github.bhlangonijr.chesslib.Square;
import java.util.Locale;
import java.util.Objects;

/** A move from one square to another, with the promoted piece or Piece.NONE. */
public class Move {
    private final Square from;
    private final Square to;
    private final Piece promotion;

    public Move(Square from, Square to, Piece promotion) {
        this.from = from;
        this.to = to;
        this.promotion = promotion;
    }

    /**
     * Parses UCI text such as "e2e4" or "e7e8q"; a promoted piece takes the colour of side.
     *
     * @throws IllegalArgumentException if the text is not a UCI move
     */
    public Move(String uci, Side side) {
        this(square(uci, 0), square(uci, 2), promotion(uci, side));
    }

    public Square getFrom() {
        return from;
    }

    public Square getTo() {
        return to;
    }

    public Piece getPromotion() {
        return promotion;
    }

    /** Lowercase UCI text, for example "e2e4", "e1g1" or "e7e8q". */
    @Override
    public String toString() {
        String text = (from.name() + to.name()).toLowerCase(Locale.ROOT);
        switch (promotion.getPieceType()) {
            case KNIGHT: return text + "n";
            case BISHOP: return text + "b";
            case ROOK: return text + "r";
            case QUEEN: return text + "q";
            default: return text;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Move)) {
            return false;
        }
        Move move = (Move) other;
        return from == move.from && to == move.to && promotion == move.promotion;
    }

    @Override
    public int hashCode() {
        return Objects.hash(from, to, promotion);
    }

    private static Square square(String uci, int start) {
        if (uci.length() != 4 && uci.length() != 5) {
            throw new IllegalArgumentException("Not a UCI move: " + uci);
        }
        return Square.valueOf(uci.substring(start, start + 2).toUpperCase(Locale.ROOT));
    }

    private static Piece promotion(String uci, Side side) {
        if (uci.length() < 5) {
            return Piece.NONE;
        }
        switch (Character.toLowerCase(uci.charAt(4))) {
            case 'n': return Piece.of(side, PieceType.KNIGHT);
            case 'b': return Piece.of(side, PieceType.BISHOP);
            case 'r': return Piece.of(side, PieceType.ROOK);
            case 'q': return Piece.of(side, PieceType.QUEEN);
            default: throw new IllegalArgumentException("Not a UCI move: " + uci);
        }
    }
}
