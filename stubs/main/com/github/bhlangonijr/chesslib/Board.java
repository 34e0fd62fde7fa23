// Stand-in for com.github.bhlangonijr.chesslib (not served by any reachable registry):
// it hands the chess rules to io.github.wolfraam:chessgame.
package com.github.bhlangonijr.chesslib;

import com.github.bhlangonijr.chesslib.move.Move;
import io.github.wolfraam.chessgame.ChessGame;
import io.github.wolfraam.chessgame.result.ChessGameResult;
import io.github.wolfraam.chessgame.result.ChessGameResultType;
import io.github.wolfraam.chessgame.result.DrawType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/** A chess position with its move history, backed by a chessgame ChessGame. */
public class Board {
    private static final Pattern FEN = Pattern.compile(
        "([pnbrqkPNBRQK1-8]+/){7}[pnbrqkPNBRQK1-8]+ [wb] (-|[KQkq]{1,4}) (-|[a-h][36]) \\d+ \\d+");

    private static final Comparator<Move> ORDER = new Comparator<Move>() {
        @Override
        public int compare(Move a, Move b) {
            int from = a.getFrom().compareTo(b.getFrom());
            int to = a.getTo().compareTo(b.getTo());
            return from != 0 ? from : to != 0 ? to : a.getPromotion().compareTo(b.getPromotion());
        }
    };

    private ChessGame game;

    /** The standard initial position. */
    public Board() {
        this(new ChessGame());
    }

    private Board(ChessGame game) {
        this.game = game;
    }

    /**
     * Replaces the position and forgets the move history.
     *
     * @throws IllegalArgumentException if fen is not a well-formed six-field FEN with one king a side
     */
    public void loadFromFen(String fen) {
        checkFen(fen);
        try {
            game = new ChessGame(fen);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid FEN: " + fen, e);
        }
    }

    public String getFen() {
        return game.getFen();
    }

    public Side getSideToMove() {
        return side(game.getSideToMove());
    }

    /**
     * Hands the move to side by rebuilding the position from its FEN with the side field changed
     * and the en-passant field cleared; the move history is forgotten. Does nothing if side is
     * already to move.
     */
    public void setSideToMove(Side side) {
        if (side == getSideToMove()) {
            return;
        }
        String[] fields = getFen().split(" ");
        fields[1] = side == Side.WHITE ? "w" : "b";
        fields[3] = "-";
        game = new ChessGame(String.join(" ", fields));
    }

    /** Every legal move of the side to move, sorted by from square, to square and promotion. */
    public List<Move> legalMoves() {
        Side side = getSideToMove();
        List<Move> moves = new ArrayList<>();
        for (io.github.wolfraam.chessgame.move.Move move : game.getLegalMoves()) {
            Piece promotion = move.promotion == null
                ? Piece.NONE
                : Piece.of(side, PieceType.valueOf(move.promotion.name()));
            moves.add(new Move(square(move.from), square(move.to), promotion));
        }
        Collections.sort(moves, ORDER);
        return moves;
    }

    /** Plays move if it is legal here; returns false and leaves the board unchanged otherwise. */
    public boolean doMove(Move move) {
        if (move.getFrom() == Square.NONE || move.getTo() == Square.NONE) {
            return false;
        }
        io.github.wolfraam.chessgame.board.PieceType promotion = move.getPromotion() == Piece.NONE
            ? null
            : io.github.wolfraam.chessgame.board.PieceType.valueOf(move.getPromotion().getPieceType().name());
        io.github.wolfraam.chessgame.move.Move candidate =
            new io.github.wolfraam.chessgame.move.Move(square(move.getFrom()), square(move.getTo()), promotion);
        if (!game.getLegalMoves().contains(candidate)) {
            return false;
        }
        game.playMove(candidate);
        return true;
    }

    /** The side to move is in check. */
    public boolean isKingAttacked() {
        return game.isKingAttacked();
    }

    /** The side to move is checkmated. */
    public boolean isMated() {
        ChessGameResultType result = game.getGameResultType();
        return result == ChessGameResultType.WHITE_WINS || result == ChessGameResultType.BLACK_WINS;
    }

    /** The side to move is not in check and has no legal move. */
    public boolean isStaleMate() {
        return !game.isKingAttacked() && game.getLegalMoves().isEmpty();
    }

    public boolean isInsufficientMaterial() {
        ChessGameResult result = game.getGameResult();
        return result != null && result.drawType == DrawType.INSUFFICIENT_MATERIAL;
    }

    /** Stalemate, insufficient material, the fifty-move rule or threefold repetition. */
    public boolean isDraw() {
        return game.getGameResultType() == ChessGameResultType.DRAW;
    }

    /** The piece on square, or Piece.NONE if it is empty. */
    public Piece getPiece(Square square) {
        if (square == Square.NONE) {
            return Piece.NONE;
        }
        io.github.wolfraam.chessgame.board.Piece piece = game.getPiece(square(square));
        return piece == null ? Piece.NONE : Piece.valueOf(piece.name());
    }

    /** The square of side's king, or Square.NONE if it has none. */
    public Square getKingSquare(Side side) {
        Piece king = Piece.of(side, PieceType.KING);
        for (Square square : Square.values()) {
            if (square != Square.NONE && getPiece(square) == king) {
                return square;
            }
        }
        return Square.NONE;
    }

    /**
     * Bitboard (bit = 1L << square ordinal) of every piece of side that attacks target, whatever
     * stands on target; sliding pieces are blocked by any piece in between.
     */
    public long squareAttackedBy(Square target, Side side) {
        if (target == Square.NONE) {
            return 0L;
        }
        Square[] squares = Square.values();
        Piece[] pieces = new Piece[64];
        for (int i = 0; i < 64; i++) {
            pieces[i] = getPiece(squares[i]);
        }
        long attackers = 0L;
        for (int i = 0; i < 64; i++) {
            if (squares[i] != target && pieces[i].getPieceSide() == side && attacks(pieces, squares[i], target)) {
                attackers |= squares[i].getBitboard();
            }
        }
        return attackers;
    }

    /** An independent copy, move history included. */
    @Override
    public Board clone() {
        return new Board(game.clone());
    }

    private static boolean attacks(Piece[] pieces, Square from, Square to) {
        Piece piece = pieces[from.ordinal()];
        int df = to.getFile() - from.getFile();
        int dr = to.getRank() - from.getRank();
        int files = Math.abs(df);
        int ranks = Math.abs(dr);
        switch (piece.getPieceType()) {
            case PAWN:
                return files == 1 && dr == (piece.getPieceSide() == Side.WHITE ? 1 : -1);
            case KNIGHT:
                return files * ranks == 2;
            case KING:
                return Math.max(files, ranks) == 1;
            case BISHOP:
                return files == ranks && clearPath(pieces, from, to);
            case ROOK:
                return (df == 0 || dr == 0) && clearPath(pieces, from, to);
            case QUEEN:
                return (files == ranks || df == 0 || dr == 0) && clearPath(pieces, from, to);
            default:
                return false;
        }
    }

    /** Every square strictly between from and to, which share a line or diagonal, is empty. */
    private static boolean clearPath(Piece[] pieces, Square from, Square to) {
        int step = Integer.signum(to.getRank() - from.getRank()) * 8
            + Integer.signum(to.getFile() - from.getFile());
        for (int i = from.ordinal() + step; i != to.ordinal(); i += step) {
            if (pieces[i] != Piece.NONE) {
                return false;
            }
        }
        return true;
    }

    private static void checkFen(String fen) {
        if (fen == null || !FEN.matcher(fen).matches()) {
            throw new IllegalArgumentException("Invalid FEN: " + fen);
        }
        int whiteKings = 0;
        int blackKings = 0;
        for (String rank : fen.substring(0, fen.indexOf(' ')).split("/")) {
            int width = 0;
            for (char c : rank.toCharArray()) {
                width += Character.isDigit(c) ? c - '0' : 1;
                whiteKings += c == 'K' ? 1 : 0;
                blackKings += c == 'k' ? 1 : 0;
            }
            if (width != 8) {
                throw new IllegalArgumentException("Invalid FEN: " + fen);
            }
        }
        if (whiteKings != 1 || blackKings != 1) {
            throw new IllegalArgumentException("Invalid FEN: " + fen);
        }
    }

    private static Side side(io.github.wolfraam.chessgame.board.Side side) {
        return Side.valueOf(side.name());
    }

    private static Square square(io.github.wolfraam.chessgame.board.Square square) {
        return Square.valueOf(square.name());
    }

    private static io.github.wolfraam.chessgame.board.Square square(Square square) {
        return io.github.wolfraam.chessgame.board.Square.valueOf(square.name());
    }
}
