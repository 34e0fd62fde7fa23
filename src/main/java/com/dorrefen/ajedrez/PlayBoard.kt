/*
 * Draws an 8 by 8 grid from a chesslib Board, oriented by whiteBottom, where each square is a
 * clickable box reporting its name. While progress is below 1, the piece of each moving path is
 * hidden on its destination square and drawn over the grid at a position interpolated from origin
 * to destination. The caller animates by moving progress from 0 to 1. PromotionChoice turns UCI
 * promotion letters into buttons.
 */
package com.dorrefen.ajedrez

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.github.bhlangonijr.chesslib.Board
import com.github.bhlangonijr.chesslib.Piece
import com.github.bhlangonijr.chesslib.Square

/**
 * The board of the trainer and of the game against the machine, drawn like the assessment's: the
 * selection, its destinations and the marked squares are highlighted, each tap reports its square,
 * and the pieces of `moving` slide from their origin to the square they now stand on.
 */
@Composable
internal fun PlayBoard(
    board: Board,
    whiteBottom: Boolean,
    selected: String?,
    targets: Set<String>,
    marked: Set<String>,
    tagPrefix: String,
    onTap: (String) -> Unit,
    modifier: Modifier = Modifier,
    moving: List<MachineAnimationPath> = emptyList(),
    progress: Float = 1f,
) {
    val density = LocalDensity.current
    // At progress 1 nothing slides, so pieces stand on their squares even while moving still lists
    // the last move.
    val sliding = if (progress < 1f) moving else emptyList()
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(9.dp))
            .border(1.dp, Color(0xFFBAC7AC), RoundedCornerShape(9.dp))
            .testTag("${tagPrefix}Board"),
    ) {
        // The aspect ratio keeps the board square, so one eighth of the width is also a row's
        // height.
        val square = maxWidth / 8
        Column(Modifier.fillMaxSize()) {
            repeat(8) { viewRow ->
                Row(Modifier.weight(1f)) {
                    repeat(8) { viewFile ->
                        val file = if (whiteBottom) viewFile else 7 - viewFile
                        val rank = if (whiteBottom) 7 - viewRow else viewRow
                        // 'a' plus the file gives a letter, so file 4 and rank 3 name e4;
                        // chesslib's Square enum wants upper case, E4.
                        val name = "${'a' + file}${rank + 1}"
                        val piece = board.getPiece(Square.valueOf(name.uppercase()))
                        // A selected square that is also marked gets the selection border, since
                        // selected is checked first.
                        val border = when (name) {
                            selected -> Modifier.border(3.dp, Color(0xFFE2C74F))
                            in marked -> Modifier.border(3.dp, Color(0xFFB3261E))
                            else -> Modifier
                        }
                        // Squares whose file plus rank is even take the first colour: a1 (0+0) and
                        // h8 (7+7) share it, and h1 (7+0) takes the other.
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .background(if ((file + rank) % 2 == 0) Color(0xFFB58863) else Color(0xFFF0D9B5))
                                .then(border)
                                .testTag("${tagPrefix}Square_$name")
                                .clickable { onTap(name) },
                            contentAlignment = Alignment.Center,
                        ) {
                            // A destination being slid to is left empty here because the overlay
                            // draws that piece in motion.
                            if (piece != Piece.NONE && sliding.none { it.to == name }) AssessmentPiece(piece)
                            if (name in targets) {
                                Box(Modifier.size(9.dp).clip(RoundedCornerShape(50)).background(AssessmentInk.copy(alpha = .25f)))
                            }
                            AssessmentCoordinates(file, rank, viewFile, viewRow)
                        }
                    }
                }
            }
        }
        // The overlay works in pixels, since offset takes an integer pixel position.
        val cell = with(density) { square.toPx() }
        sliding.forEach { path ->
            fun x(name: String) = (name[0] - 'a').let { if (whiteBottom) it else 7 - it }
            fun y(name: String) = (name[1] - '1').let { if (whiteBottom) 7 - it else it }
            // Linear interpolation: from e2 to e4 with white at the bottom, progress 0.5 gives row
            // 6 + (4 − 6) × 0.5 = 5, the row of e3.
            val px = (x(path.from) + (x(path.to) - x(path.from)) * progress) * cell
            val py = (y(path.from) + (y(path.to) - y(path.from)) * progress) * cell
            // Drawn after the grid, so the moving piece appears above the squares, sized to one
            // square.
            AssessmentPiece(path.piece, Modifier.offset { IntOffset(px.toInt(), py.toInt()) }.size(square))
        }
    }
}

/** Asks which piece a pawn promotes to; each choice is a UCI promotion letter. */
@Composable
internal fun PromotionChoice(choices: List<String>, tagPrefix: String, onChoose: (String) -> Unit) {
    Text("Elegí la pieza de la coronación:", color = AssessmentInk, fontSize = 13.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        choices.forEach { piece ->
            OutlinedButton(onClick = { onChoose(piece) }, modifier = Modifier.testTag("${tagPrefix}Promote_$piece")) {
                // Any letter other than q, r or b is labelled Caballo; the callback receives the
                // letter unchanged.
                Text(
                    when (piece) {
                        "q" -> "Dama"
                        "r" -> "Torre"
                        "b" -> "Alfil"
                        else -> "Caballo"
                    },
                )
            }
        }
    }
}
