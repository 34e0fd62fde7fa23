/*
 * Builds, checks and scores chess assessment puzzles, and turns a set of answers into a
 * recommended playing level. parseItem reads one item from JSON. certifyAssessmentItem replays
 * every supported legal move from the item's FEN through goalAfter and accepts the item only if
 * the winning moves match its stored list exactly. evaluateAssessmentMove uses the same
 * unsupportedMove filter and goalAfter check to judge a single player move. assessmentFingerprint
 * hashes a whole bank into one identifier, and recommendAssessmentLevel groups answers by the
 * themes in ASSESSMENT_THEMES to pick a level and an opponent profile.
 */
package com.dorrefen.ajedrez

import com.github.bhlangonijr.chesslib.Board
import com.github.bhlangonijr.chesslib.Piece
import com.github.bhlangonijr.chesslib.PieceType
import com.github.bhlangonijr.chesslib.Side
import com.github.bhlangonijr.chesslib.Square
import com.github.bhlangonijr.chesslib.move.Move
import java.util.Locale
import org.json.JSONObject

/**
 * certifyAssessmentItem rejects any item whose validation.rulesVersion differs from this string.
 */
const val ASSESSMENT_RULES = "assessment-rules-v1"
const val ASSESSMENT_PREFS = "assessment-v1"

const val ASSESSMENT_MAX_QUESTIONS = 15

/**
 * The order of this list sets the order of the reasons in AssessmentResult. Certification rejects
 * any theme not in it. A recommendation needs at least two counted answers in every one of these
 * themes.
 */
val ASSESSMENT_THEMES =
    listOf("threat", "capture", "defense", "mate", "tactic")

/**
 * Required fields are read with get* calls, so a missing key or a wrong type throws a
 * JSONException out of this function. A missing or blank targetSquare or sourcePuzzleId becomes
 * null. With no "validation" object, rulesVersion is "" and exhaustive is false, so certification
 * will later reject the item.
 */
internal fun parseItem(json: JSONObject): AssessmentItem {
    val goal = json.getJSONObject("goal")

    val validation =
        json.optJSONObject("validation")

    val moves =
        json.getJSONArray("acceptedMoves")

    return AssessmentItem(

        id = json.getString("id"),

        fen = json.getString("fen"),

        theme = json.getString("theme"),

        difficulty =
            json.getInt("difficulty"),

        prompt =
            json.getString("prompt"),

        hint =
            json.getString("hint"),

        explanation =
            json.getString(
                "explanation"
            ),

        goalType =
            goal.getString("type"),

        targetSquare =
            goal.optString("targetSquare")
                .ifBlank { null },

        acceptedMoves =

            (0 until moves.length()).map {

                moves.getString(it)

            },

        sourcePuzzleId =
            json.optString(
                "sourcePuzzleId"
            ).ifBlank {
                null
            },

        rulesVersion =
            validation
                ?.optString(
                    "rulesVersion"
                ) ?: "",

        exhaustive =
            validation
                ?.optBoolean(
                    "exhaustive"
                ) == true
    )
}

/**
 * Square enum constants have uppercase names, so "e4" becomes E4. A malformed name makes valueOf
 * throw, which certifyAssessmentItem catches before goalAfter relies on the square.
 */
private fun square(
    value: String
) = Square.valueOf(
    value.uppercase(
        Locale.ROOT
    )
)

private fun pieceAt(
    board: Board,
    value: String
) = board.getPiece(
    square(value)
)

private fun legal(
    board: Board
) = board.legalMoves()

/**
 * Lowercased so the text compares directly with coordinate strings such as "e2e4" in acceptedMoves
 * and in player input.
 */
private fun uci(
    move: Move
) = move
    .toString()
    .lowercase(
        Locale.ROOT
    )

private fun color(
    board: Board
) = board.sideToMove

private fun king(
    board: Board,
    side: Side
) = board.getKingSquare(
    side
)

/**
 * squareAttackedBy returns a bitboard of the side's pieces that attack target. ANDing it with the
 * bit for from is true only when the piece standing on from is one of those attackers. For
 * example, a knight just moved to c7 shows up as an attacker of a king on e8.
 */
private fun attacks(
    board: Board,
    target: Square,
    side: Side,
    from: Square
) =

    (

        board.squareAttackedBy(
            target,
            side
        )

        and

        from.bitboard

        ) != 0L


// Promotions, castling and en passant captures are not supported.
private fun unsupportedMove(

    board: Board,

    move: Move

): Boolean {

    // Any move that carries a promotion piece is excluded.
    if (

        move.promotion !=
        Piece.NONE

    ) {

        return true
    }

    val piece =
        board.getPiece(
            move.from
        )

    // Castling is recognised as a king moving from e1 or e8 onto a c or g square. A normal
    // one-step king move never matches, because it cannot reach those squares.
    if (

        piece.pieceType ==
        PieceType.KING &&

        move.from.toString()
            .lowercase(
                Locale.ROOT
            ) in
        setOf(
            "e1",
            "e8"
        ) &&

        move.to.toString()
            .lowercase(
                Locale.ROOT
            ) in

        setOf(

            "c1",
            "g1",

            "c8",
            "g8"

        )

    ) {

        return true
    }

    // En passant is a pawn moving diagonally onto an empty square. No other pawn move does that.
    return (

        piece.pieceType ==
        PieceType.PAWN &&

        move.from.file !=
        move.to.file &&

        board.getPiece(
            move.to
        ) == Piece.NONE

    )
}

/**
 * True when the side to move has a legal move that lands on an occupied target square. goalAfter
 * calls this on the position after the player's move, so it asks whether the opponent can capture
 * on target.
 */
private fun legalCapture(

    board: Board,

    target: Square

) = board.legalMoves().any {

    it.to == target &&

            board.getPiece(
                it.from
            ).pieceSide == board.sideToMove &&

            board.getPiece(
                it.to
            ) != Piece.NONE
}

private fun goalAfter(

    item: AssessmentItem,

    before: Board,

    after: Board,

    move: Move

): Boolean {

    // Checkmate satisfies every goal type. A mating move therefore counts as correct even in a
    // capture or defense item, and certification must list it too.
    if (after.isMated) {

        return true
    }

    // The side that made the move, read from the board before the move.
    val color =
        color(before)

    return when (item.goalType) {

        "check" ->

            after.isKingAttacked

        "mate_one" ->

            after.isMated

        "safe_capture" -> {

            // The captured piece is read from the board before the move. A move onto an empty
            // square fails, which also excludes en passant.
            val captured =
                before.getPiece(
                    move.to
                )

            captured != Piece.NONE &&

                    !legalCapture(

                        after,
                        move.to

                    )
        }

        "save_piece" -> {

            // Without a targetSquare this goal can never be met.
            val marked =
                item.targetSquare
                    ?: return false

            val target =
                square(
                    marked
                )

            // If the marked piece itself moved, it is now on move.to. Otherwise it is still on the
            // marked square. For example, with target d4 and the move d4f5, the check looks at f5.
            val origin =
                move.from == target

            val current =
                if (

                    origin

                ) {

                    move.to

                } else {

                    target
                }

            val old =
                before.getPiece(
                    target
                )

            // The same piece must still stand on that square, and the opponent must have no legal
            // capture onto it.
            old != Piece.NONE &&

                    after.getPiece(
                        current
                    ) == old &&

                    !legalCapture(

                        after,
                        current

                    )
        }

        "fork_check" -> {

            val marked =
                item.targetSquare
                    ?: return false

            val target =
                square(
                    marked
                )

            // The opponent's king square, read from the board after the move.
            val enemy =
                king(

                    after,

                    if (

                        color ==
                        Side.WHITE

                    ) {

                        Side.BLACK

                    } else {

                        Side.WHITE
                    }

                )

            // All of these must hold. The opponent is in check, the piece that just moved gives
            // that check from move.to, the marked square holds a non-king enemy piece, and the
            // moved piece also attacks that piece.
            after.isKingAttacked &&

                    attacks(

                        after,
                        enemy,
                        color,
                        move.to

                    ) &&

                    after.getPiece(
                        target
                    ) != Piece.NONE &&

                    after.getPiece(
                        target
                    ).pieceSide !=
                    color &&

                    after.getPiece(
                        target
                    ).pieceType !=
                    PieceType.KING &&

                    attacks(

                        after,
                        target,
                        color,
                        move.to


                    )
        }

        else -> false
    }
}

/**
 * Returns the sorted list of verified winning moves, or null if anything fails. The item's
 * metadata is checked first, then the position, then every supported legal move is replayed.
 */
fun certifyAssessmentItem(

    item: AssessmentItem

): List<String>? {

    // Metadata gate: a non-blank id, the current rules version, exhaustive validation, a known
    // theme, difficulty from 1 to 3, non-blank texts, and a non-empty list of accepted moves with
    // no duplicates.
    if (

        item.id.isBlank() ||

        item.rulesVersion !=
        ASSESSMENT_RULES ||

        !item.exhaustive ||

        !ASSESSMENT_THEMES
            .contains(
                item.theme
            ) ||

        item.difficulty !in 1..3 ||

        item.prompt.isBlank() ||

        item.hint.isBlank() ||

        item.explanation.isBlank() ||

        item.acceptedMoves.isEmpty() ||

        item.acceptedMoves.distinct()
            .size !=
        item.acceptedMoves.size

    ) {

        return null
    }

    // Each goal type belongs to exactly one theme. An unknown goal type looks up null, which never
    // equals a theme, so the item is rejected.
    val expected =
        mapOf(

            "check" to "threat",

            "save_piece"
                to "defense",

            "safe_capture"
                to "capture",

            "mate_one"
                to "mate",

            "fork_check"
                to "tactic"

        )

    if (

        expected[
                item.goalType
        ] != item.theme

    ) {

        return null
    }

    // A FEN that fails to load rejects the item instead of throwing.
    val board =
        try {

            Board().also {

                it.loadFromFen(
                    item.fen
                )
            }

        } catch (e: Throwable) {

            return null
        }

    // Positions that are already mate, draw or stalemate cannot pose a goal.
    if (

        board.isMated ||

        board.isDraw ||

        board.isStaleMate

    ) {

        return null
    }

    if (

        item.goalType ==
        "save_piece"

    ) {

        // A save_piece item needs the marked square to hold a piece of the side to move that the
        // opponent can currently capture. Otherwise there is nothing to save.
        val marked =
            item.targetSquare
                ?: return null

        val target =
            try {

                square(
                    marked
                )

            } catch (e: Throwable) {

                return null
            }

        val piece =
            board.getPiece(
                target
            )

        if (

            piece == Piece.NONE ||

            piece.pieceSide !=
            board.sideToMove

        ) {

            return null
        }

        // The board is cloned and only the side to move is flipped, so legalCapture generates the
        // opponent's captures in the same position.
        val enemy =
            board.clone()

        enemy.sideToMove =

            if (

                board.sideToMove ==
                Side.WHITE

            ) {

                Side.BLACK

            } else {

                Side.WHITE
            }

        if (

            !legalCapture(

                enemy,
                target

            )

        ) {

            return null
        }
    }

    if (

        item.goalType ==
        "fork_check"

    ) {

        // The fork target must be an enemy piece other than the king, matching what goalAfter
        // later tests for.
        val marked =
            item.targetSquare
                ?: return null

        val target =
            try {

                square(
                    marked
                )

            } catch (e: Throwable) {

                return null
            }

        val piece =
            board.getPiece(
                target
            )

        if (

            piece == Piece.NONE ||

            piece.pieceSide ==
            board.sideToMove ||

            piece.pieceType ==
            PieceType.KING

        ) {

            return null
        }
    }

    // Every supported legal move is played on a fresh clone. Those that meet the goal are kept as
    // UCI strings, sorted so they can be compared with the item's list.
    val accepted =
        board.legalMoves()

            .filter {

                !unsupportedMove(
                    board,
                    it
                )

            }

            .mapNotNull { move ->

                val after =
                    board.clone()

                after.doMove(
                    move
                )

                if (

                    goalAfter(

                        item,
                        board,
                        after,
                        move

                    )

                ) {

                    uci(move)

                } else {

                    null
                }

            }

            .sorted()

    // The item is accepted only if the computed set equals the listed moves exactly. For example,
    // if both e2e4 and d2d4 meet the goal but only e2e4 is listed, the result is null.
    return if (

        accepted.isEmpty() ||

        accepted !=
        item.acceptedMoves
            .sorted()

    ) {

        null

    } else {

        accepted
    }
}

/**
 * Items are sorted by id, so the order of the input list does not affect the result. Each item's
 * fields are joined with "|", with accepted moves sorted and comma-joined, and items are joined
 * with newlines.
 */
fun assessmentFingerprint(

    bankVersion: Int,

    items: List<AssessmentItem>

): String {

    val source =
        items.sortedBy {

            it.id

        }.joinToString(
            "\n"
        ) { item ->

            listOf(

                item.id,
                item.fen,
                item.theme,
                item.difficulty
                    .toString(),

                item.prompt,
                item.hint,
                item.explanation,

                item.goalType,

                item.targetSquare
                    .orEmpty(),

                item.sourcePuzzleId
                    .orEmpty(),

                item.acceptedMoves
                    .sorted()
                    .joinToString(
                        ","
                    ),

                item.rulesVersion,

                if (
                    item.exhaustive
                ) {

                    "1"

                } else {

                    "0"

                }

            ).joinToString(
                "|"
            )
        }

    // 32-bit FNV-1a over the UTF-8 bytes
    var hash =
        0x811C9DC5.toInt()

    // Each byte is masked to 0..255 before the XOR. Int multiplication wraps, which gives the
    // modulo 2^32 arithmetic that FNV-1a needs.
    for (byte in
    source.toByteArray(
        Charsets.UTF_8
    )) {

        hash =
            (

                    (
                            hash xor

                                (
                                        byte.toInt() and
                                                0xFF
                                        )
                            )

                            *

                            16777619

                    )
    }

    // The hash is printed as unsigned hex padded to eight digits, giving strings like
    // "assessment-2-15-" followed by those eight digits.
    return "assessment-$bankVersion-${items.size}-${hash.toUInt()
        .toString(
            16
        ).padStart(
            8,
            '0'
        )}"
}

/**
 * Judges one player move against an item. The move is checked for format, the position is loaded,
 * and the move is matched to a supported legal move before it is played.
 */
fun evaluateAssessmentMove(

    item: AssessmentItem,

    moveUci: String

): AssessmentMoveResult {

    // Only plain four-character lowercase coordinates pass. A promotion suffix or uppercase
    // letters are rejected here.
    if (

        !moveUci.matches(

            Regex(
                "[a-h][1-8][a-h][1-8]"
            )

        )

    ) {

        return AssessmentMoveResult(

            false,
            false,
            null,
            "invalid-move"

        )
    }

    val board =
        try {

            Board().also {

                it.loadFromFen(
                    item.fen
                )
            }

        } catch (e: Throwable) {

            return AssessmentMoveResult(

                false,
                false,
                null,
                "invalid-position"

            )
        }

    // The move must be both legal and supported. Castling or en passant typed by the player is
    // reported as illegal-move.
    val move =
        board.legalMoves().firstOrNull {

            uci(it) == moveUci &&

                    !unsupportedMove(

                        board,
                        it

                    )
        }

    if (

        move == null

    ) {

        return AssessmentMoveResult(

            false,
            false,
            null,
            "illegal-move"

        )
    }

    val after =
        board.clone()

    after.doMove(
        move
    )

    // A move counts as correct if it is listed in acceptedMoves or if the goal check passes on the
    // board after the move.
    val correct =

        moveUci in

                item.acceptedMoves ||

                goalAfter(

                    item,
                    board,
                    after,
                    move

                )

    return AssessmentMoveResult(

        true,

        correct,

        after.fen,

        if (

            correct

        ) {

            "goal-met"

        } else {

            "goal-not-met"

        }

    )
}

/**
 * Only non-skipped, unassisted answers count toward each theme and the level. Skipped and assisted
 * answers are tallied separately in the result.
 */
fun recommendAssessmentLevel(

    answers: List<AssessmentAnswer>,

    completedAt:
    Long =
        System.currentTimeMillis()

): AssessmentResult {

    fun bucket(
        theme: String
    ): AssessmentReason {

        val values =
            answers.filter {

                it.theme == theme &&

                        it.status !=
                        "skipped" &&

                        !it.assisted

            }

        return AssessmentReason(

            theme,

            values.size,

            values.count {
                it.correct
            },

            values.count {

                it.correct &&

                        it.difficulty == 3

            }

        )
    }

    val reasons =

        ASSESSMENT_THEMES
            .map {

                bucket(it)

            }

    // Sufficient means every one of the five themes has at least two counted answers and at least
    // 10 are counted in total.
    val sufficient =

        reasons.all {

            it.independentAnswers >= 2

        } &&

                reasons.sumOf {

                    it.independentAnswers

                } >= 10

    val correct =

        reasons.sumOf {
            it.correct
        }

    val difficult =

        reasons.sumOf {
            it.difficulty3Correct
        }

    val level =

        if (

            !sufficient

        ) {

            null

        } else {

            // The first matching branch wins. For example, 12 correct with 3 difficulty-3 answers
            // correct gives 11, while 12 correct with only 1 gives 9. A score of 5 or 6 falls
            // through to 4, and fewer than 5 gives 1.
            when {

                correct >= 13 &&

                        difficult >= 4 ->

                    12

                correct >= 11 &&

                        difficult >= 2 ->

                    11

                correct >= 9 ->

                    9

                correct >= 7 ->

                    7

                correct < 5 ->

                    1

                else ->

                    4

            }
        }

    val profile =

        when (level) {

            // Each level maps to a fixed profile string. Level 12 reaches the else branch.
            1 -> "beginner-reference-350"
            4 -> "beginner-reference-650"
            7 -> "beginner-reference-950"
            9 -> "beginner-reference-1150"
            11 -> "stockfish19-elo-1320"
            null -> null

            else -> "stockfish19-elo-1500"

        }

    // Every result is marked provisional, and the recommended and suggested levels are the same
    // value.
    return AssessmentResult(

        recommendedLevel =
            level,

        suggestedLevel =
            level,

        profileId =
            profile,

        provisional =
            true,

        confidence =

            if (

                sufficient

            ) {

                "initial"

            } else {

                "insufficient"

            },

        reasons =
            reasons,

        assistedCount =

            answers.count {

                it.status !=
                        "skipped" &&

                        it.assisted

            },

        unassistedCount =

            answers.count {

                it.status !=
                        "skipped" &&

                        !it.assisted

            },

        skippedCount =

            answers.count {

                it.status ==
                        "skipped"

            },

        completedAt =
            completedAt

    )
}

/**
 * In recommendAssessmentLevel, confidence is "initial" exactly when a level was set, so both
 * conditions hold together for results produced there.
 */
fun shouldAdoptAssessmentProfile(

    result: AssessmentResult

): Boolean {

    return result.confidence ==
            "initial" &&

            result.suggestedLevel !=
            null
}
