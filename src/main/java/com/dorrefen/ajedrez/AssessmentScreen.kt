/*
 * Runs an optional chess assessment that suggests a starting level. The screen mirrors an
 * AssessmentController's state and shows one of three views by state.status: an intro, a question
 * with a tappable board and feedback, or a result summary. Compose state tied to the controller
 * holds a local copy of controller state, the selected origin square and an in-flight move
 * animation. Tapping a board square either selects a piece of the side to move or sends a legal
 * move in UCI form to controller.answerMove, while an overlay slides the piece across the board.
 * Reaching "completed" passes the result to onComplete.
 */
package com.dorrefen.ajedrez

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.github.bhlangonijr.chesslib.Board
import com.github.bhlangonijr.chesslib.Piece
import com.github.bhlangonijr.chesslib.PieceType
import com.github.bhlangonijr.chesslib.Side
import com.github.bhlangonijr.chesslib.Square

/**
 * Palette shared by every composable below and by the app's other screens, so their colours stay
 * consistent with each other.
 */
internal val AssessmentInk = Color(0xFF213E36)
internal val AssessmentGreen = Color(0xFF426B54)
internal val AssessmentPaper = Color(0xFFF6F4EF)
internal val AssessmentMuted = Color(0xFF68756C)
internal val AssessmentLine = Color(0xFFDFE4DA)
internal val AssessmentSoft = Color(0xFFE7EDDF)

/**
 * Reads the controller only through its state snapshot and the change callback. All user actions
 * (start, answer, hint, skip, continue, exit) go back to the controller, and the view is rebuilt
 * when the controller reports a change.
 */
@Composable
fun AssessmentScreen(
    controller: AssessmentController,
    onExit: () -> Unit,
    onComplete: (AssessmentResult) -> Unit,
    onTrySuggestedLevel: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // All three remembers are keyed on controller, so passing a different controller resets the
    // state copy, the selection and any pending animation instead of carrying them over.
    var state by remember(controller) { mutableStateOf(controller.state) }
    var selected by remember(controller) { mutableStateOf<String?>(null) }
    // Non-null only between a tap that produced a move and the end of its slide animation. While
    // it is set, AssessmentBoard hides the piece on the origin and destination squares and draws
    // it on an overlay instead.
    var motion by remember(controller) { mutableStateOf<AssessmentMotion?>(null) }
    // Copies controller.state into local state on every change. On disposal the callback is
    // cleared so a controller that outlives this screen stops writing into state that is no
    // longer shown.
    DisposableEffect(controller) {
        controller.onChange = { state = controller.state }
        AssessmentOnDispose(controller)
    }
    // Runs once per controller: restore() runs first, then the state is read explicitly, so a
    // restored session shows even if restore did not trigger the change callback.
    LaunchedEffect(controller) {
        controller.restore()
        state = controller.state
    }
    // Re-runs whenever the session, status, item, position or last move changes. The slide plays
    // only when the controller has moved to feedback for exactly the move this screen started
    // animating. For example, motion.uci "e2e4" and lastMoveUci "e2e4" play the slide, and a
    // mismatch leaves motion in place.
    LaunchedEffect(state.sessionId, state.status, state.currentItem?.id, state.positionFen, state.lastMoveUci) {
        val activeMotion = motion
        // The extra null check on activeMotion matters because motion is a delegated var that can
        // change while the animation suspends; the local copy stays stable.
        if (state.status == "feedback" && state.lastMoveUci != null && activeMotion != null && activeMotion.uci == state.lastMoveUci) {
            activeMotion.progress.animateTo(
                1f,
                tween(
                    durationMillis = 280,
                    easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f),
                ),
            )
            // Clears motion only if it is still the same object. A newer tap may have replaced it
            // during the 280 ms slide, and that newer animation must not be wiped.
            if (motion === activeMotion) motion = null
        } else if (state.status != "in_progress") {
            motion = null
        }
    }
    // Keyed on completedAt as well as status, so a new completed result in the same session
    // reports again, while recompositions with the same keys do not call onComplete twice.
    LaunchedEffect(state.sessionId, state.status, state.currentResult?.completedAt) {
        if (state.status == "completed") {
            state.currentResult?.let { result -> onComplete(result) }
        }
    }
    val item = state.currentItem
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(AssessmentPaper)
            .safeDrawingPadding()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    "GUÍA OPCIONAL",
                    color = AssessmentMuted,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.1.sp,
                )
                Text(
                    "Encontrar mi punto de partida",
                    color = AssessmentInk,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Exit tells the controller first, clears the local animation so nothing keeps
            // drawing, and then hands navigation to the caller.
            TextButton(
                onClick = {
                    controller.exit()
                    motion = null
                    onExit()
                },
                modifier = Modifier.testTag("assessmentExit"),
            ) { Text("Salir") }
        }
        // Only "intro" and "completed" have their own views; every other status, including
        // in_progress and feedback, shows the question layout.
        when (state.status) {
            "intro" -> AssessmentIntro(state, { controller.startNew() }, Modifier.weight(1f))
            "completed" -> AssessmentResultView(
                state = state,
                onTry = onTrySuggestedLevel,
                onRedo = { controller.startNew() },
                modifier = Modifier.weight(1f),
            )
            else -> {
                // An active status with no current item shows the controller's message, or a fixed
                // fallback text when that message is blank.
                if (item == null) {
                    Text(
                        state.message.takeIf { it.isNotBlank() } ?: "No hay reactivos disponibles.",
                        modifier = Modifier.weight(1f),
                        color = AssessmentMuted,
                    )
                } else {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            assessmentThemeLabel(item.theme),
                            modifier = Modifier.weight(1f),
                            color = AssessmentGreen,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "${state.questionNumber} de ${state.totalQuestions}",
                            color = AssessmentMuted,
                            fontSize = 11.sp,
                        )
                    }
                    // Fraction answered so far, e.g. question 3 of 15 gives 0.2. A total of zero
                    // returns 0 instead of dividing by zero.
                    LinearProgressIndicator(
                        progress = {
                            if (state.totalQuestions > 0) {
                                state.questionNumber.toFloat() / state.totalQuestions.toFloat()
                            } else 0f
                        },
                        modifier = Modifier.fillMaxWidth().height(4.dp),
                        color = AssessmentGreen,
                        trackColor = AssessmentLine,
                    )
                    Text(
                        item.prompt,
                        modifier = Modifier.testTag("assessmentPrompt"),
                        color = AssessmentInk,
                        fontSize = 16.sp,
                        lineHeight = 21.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // Takes the FEN's second field, the side to move, from the prompt's starting
                    // position; "w" means the player has white and anything else is treated as
                    // black.
                    val turn = item.fen.split(" ")[1]
                    Text(
                        if (turn == "w") "Jugás con blancas." else "Jugás con negras.",
                        modifier = Modifier.testTag("assessmentSide"),
                        color = AssessmentGreen,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The hint appears above the board once the controller exposes one, and it is
                    // repeated inside the feedback panel below.
                    state.visibleHint?.let { hint ->
                        Text(hint, modifier = Modifier.testTag("assessmentVisibleHint"), color = AssessmentGreen, fontSize = 12.sp)
                    }
                    // onAnswer creates the motion before calling answerMove so the overlay exists
                    // when the controller's feedback state arrives. If answerMove returns false,
                    // the motion is removed because no feedback will come to finish it.
                    AssessmentBoard(
                        item = item,
                        state = state,
                        selected = selected,
                        motion = motion,
                        onSelect = { selected = it },
                        onAnswer = { uci, piece ->
                            selected = null
                            motion = AssessmentMotion(
                                uci = uci,
                                from = uci.take(2),
                                to = uci.substring(2, 4),
                                piece = piece,
                                progress = Animatable(0f),
                            )
                            if (!controller.answerMove(uci)) motion = null
                        },
                        modifier = Modifier.weight(1f),
                    )
                    // In feedback the hint and skip buttons give way to Continue, so only one way
                    // forward is offered per question phase.
                    if (state.status == "feedback") {
                        // feedback may be null here; the null-safe accesses below fall back to the
                        // non-correct background, the third heading and an empty explanation.
                        val feedback = state.feedback
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    if (feedback?.kind == "correct") {
                                        Color(0xFFF2F7EC)
                                    } else {
                                        Color(0xFFFFF9F1)
                                    },
                                )
                                .border(1.dp, AssessmentLine, RoundedCornerShape(12.dp))
                                .padding(horizontal = 11.dp, vertical = 8.dp),
                        ) {
                            // "correct" and "skipped" get their own headings, and any other kind
                            // (or null) is treated as a wrong move.
                            Text(
                                when (feedback?.kind) {
                                    "correct" -> "Respuesta válida"
                                    "skipped" -> "Posición omitida"
                                    else -> "Esa jugada no cumple el objetivo"
                                },
                                color = AssessmentInk,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                feedback?.explanation.orEmpty(),
                                color = AssessmentMuted,
                                fontSize = 11.sp,
                                lineHeight = 15.sp,
                            )
                            state.visibleHint?.let {
                                Text(
                                    it,
                                    modifier = Modifier.padding(top = 3.dp),
                                    color = AssessmentGreen,
                                    fontSize = 10.sp,
                                )
                            }
                        }
                        // Continue clears the selection and any remaining overlay before
                        // advancing, so nothing from the previous position carries onto the next
                        // item's board.
                        Button(
                            onClick = {
                                selected = null
                                motion = null
                                controller.continueAssessment()
                            },
                            modifier = Modifier.fillMaxWidth().height(44.dp).testTag("assessmentContinue"),
                            colors = ButtonDefaults.buttonColors(containerColor = AssessmentGreen),
                        ) { Text("Continuar") }
                    } else {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            OutlinedButton(
                                onClick = { controller.requestHint() },
                                modifier = Modifier.weight(1f).height(44.dp).testTag("assessmentHint"),
                                border = BorderStroke(1.dp, AssessmentLine),
                            ) { Text("Dame una pista") }
                            // Skip also resets selection and motion, because the controller may
                            // move straight to a new position.
                            OutlinedButton(
                                onClick = {
                                    selected = null
                                    motion = null
                                    controller.skip()
                                },
                                modifier = Modifier.weight(1f).height(44.dp).testTag("assessmentSkip"),
                                border = BorderStroke(1.dp, AssessmentLine),
                            ) { Text("No sé / omitir") }
                        }
                    }
                }
            }
        }
        // The intro view and an active status with no current item print the message
        // themselves, so it is left out here for them to avoid showing it twice.
        if (state.message.isNotBlank() && state.status != "intro" && (item != null || state.status == "completed")) {
            Text(state.message, modifier = Modifier.testTag("assessmentMessage"), color = AssessmentMuted, fontSize = 10.sp)
        }
    }
}

/**
 * Introduction with a start button. Start stays disabled when the controller reports no questions,
 * and its label changes once an earlier valid recommendation exists.
 */
@Composable
private fun AssessmentIntro(state: AssessmentState, onStart: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Resolverás hasta 15 posiciones variadas de amenazas, capturas, defensa, mates y táctica. La guía propone un punto de partida; no calcula un Elo personal.",
            color = AssessmentMuted,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        state.message.takeIf { it.isNotBlank() }?.let {
            Text(it, color = AssessmentMuted, fontSize = 12.sp)
        }
        state.lastValidResult?.let { result ->
            Text(
                "Última recomendación vigente: nivel ${result.suggestedLevel}",
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(AssessmentSoft).padding(10.dp),
                color = AssessmentGreen,
                fontSize = 12.sp,
            )
        }
        Button(
            onClick = onStart,
            modifier = Modifier.fillMaxWidth().height(46.dp).testTag("assessmentStart"),
            enabled = state.totalQuestions > 0,
            colors = ButtonDefaults.buttonColors(containerColor = AssessmentGreen),
        ) { Text(if (state.lastValidResult == null) "Empezar" else "Hacer una nueva evaluación") }
    }
}

/**
 * Summary of a finished session. A result counts as a full recommendation only when its confidence
 * is "initial"; otherwise the text and the try button fall back to the last valid recommendation
 * or to level 1.
 */
@Composable
private fun AssessmentResultView(
    state: AssessmentState,
    onTry: (Int) -> Unit,
    onRedo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val result = state.currentResult
    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "PUNTO DE PARTIDA PROVISIONAL",
            color = AssessmentMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.1.sp,
        )
        if (result == null) {
            Text("No hay un resultado disponible.", color = AssessmentInk, fontSize = 17.sp)
        } else {
            // Any other confidence value, including one the code does not name, is handled as
            // insufficient evidence.
            val complete = result.confidence == "initial"
            Text(
                if (complete) "Nivel recomendado ${result.suggestedLevel}" else "Aún faltan respuestas sin ayuda para recomendar un nivel",
                color = AssessmentInk,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp,
            )
            Text(
                if (complete) {
                    "La sugerencia se basa en estas respuestas y puede ajustarse después."
                } else if (state.lastValidResult != null) {
                    "Esta evaluación no reúne evidencia suficiente. Se conserva tu última recomendación."
                } else {
                    "Esta evaluación quedó corta. Podés empezar en iniciación y volver a medir más adelante."
                },
                color = AssessmentMuted,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            if (!complete) {
                state.lastValidResult?.let {
                    Text("Última recomendación vigente: nivel ${it.suggestedLevel}", color = AssessmentGreen, fontSize = 12.sp)
                }
            }
            // One line per theme with correct answers out of unassisted answers. The
            // high-difficulty suffix is added only when at least one such answer was correct.
            result.reasons.forEach { reason ->
                Text(
                    "${assessmentThemeLabel(reason.theme)}: ${reason.correct} correctas en ${reason.independentAnswers} respuestas sin ayuda" +
                        if (reason.difficulty3Correct > 0) " · ${reason.difficulty3Correct} en dificultad alta" else "",
                    color = AssessmentMuted,
                    fontSize = 12.sp,
                )
            }
            Text(
                "${result.unassistedCount} sin ayuda · ${result.assistedCount} con pista · ${result.skippedCount} omitidas",
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(AssessmentSoft).padding(10.dp),
                color = AssessmentMuted,
                fontSize = 12.sp,
            )
            // Picks the level handed to onTry. A complete result uses its own level, and an
            // incomplete one uses the last valid level. Either falls back to 1 when the value is
            // null. For example, an incomplete result with no earlier recommendation sends 1.
            val targetLevel = if (complete) {
                result.suggestedLevel ?: 1
            } else {
                state.lastValidResult?.suggestedLevel ?: 1
            }
            Button(
                onClick = { onTry(targetLevel) },
                modifier = Modifier.fillMaxWidth().height(46.dp).testTag("assessmentTryLevel"),
                colors = ButtonDefaults.buttonColors(containerColor = AssessmentGreen),
            ) {
                Text(
                    if (complete) {
                        "Probar este nivel"
                    } else if (state.lastValidResult != null) {
                        "Probar última recomendación"
                    } else {
                        "Empezar en iniciación"
                    },
                )
            }
        }
        OutlinedButton(
            onClick = onRedo,
            modifier = Modifier.fillMaxWidth().height(44.dp).testTag("assessmentRedo"),
        ) { Text("Hacer una nueva evaluación") }
    }
}

/**
 * Draws an 8x8 board from the current position, highlights the selection, its legal destinations
 * and the item's target square, and turns taps into moves. An overlay piece follows
 * motion.progress from origin to destination.
 */
@Composable
private fun AssessmentBoard(
    item: AssessmentPrompt,
    state: AssessmentState,
    selected: String?,
    motion: AssessmentMotion?,
    onSelect: (String) -> Unit,
    onAnswer: (String, Piece) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Uses the controller's current position when present and otherwise the prompt's FEN. The
    // Board is rebuilt only when that string changes, so legal moves always come from the position
    // being shown.
    val board = remember(state.positionFen ?: item.fen) {
        Board().apply { loadFromFen(state.positionFen ?: item.fen) }
    }
    // Orientation follows the prompt's side to move, not the current position, so the board stays
    // the same way round during the whole question.
    val blackView = item.fen.split(" ")[1] != "w"
    // Legal moves starting from the selected square, compared in lowercase to match names like
    // "e2". With no selection, or an empty selection string, the list is empty and no destination
    // dots appear.
    val legal = selected?.let { origin ->
        board.legalMoves().filter { move -> move.from.toString().lowercase() == origin }
    }.orEmpty()
    val density = LocalDensity.current
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(9.dp))
            .border(1.dp, Color(0xFFBAC7AC), RoundedCornerShape(9.dp))
            .testTag("assessmentBoard"),
    ) {
        // Width of one square in dp. The aspect ratio above makes the board square, so this is
        // also the row height used by the overlay.
        val square = maxWidth / 8
        Column(Modifier.fillMaxSize()) {
            repeat(8) { viewRow ->
                Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                    repeat(8) { viewFile ->
                        val file = if (blackView) 7 - viewFile else viewFile
                        val rank = if (blackView) viewRow else 7 - viewRow
                        val name = "${'a' + file}${rank + 1}"
                        val piece = board.getPiece(Square.valueOf(name.uppercase()))
                        val target = legal.any { it.to.toString().lowercase() == name }
                        // Hides the static piece on both ends of an animated move. The overlay is
                        // then the only copy shown, including when the destination already held a
                        // captured piece.
                        val isMoving = motion != null && (motion.from == name || motion.to == name)
                        // The selection border wins over the target-square border when both fall
                        // on the same square.
                        val border = if (selected == name) {
                            Modifier.border(3.dp, Color(0xFFE2C74F))
                        } else if (item.targetSquare == name) {
                            Modifier.border(3.dp, Color(0xFF66834C))
                        } else {
                            Modifier
                        }
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .background(if ((file + rank) % 2 == 0) Color(0xFFB58863) else Color(0xFFF0D9B5))
                                .then(border)
                                .testTag("assessmentSquare_$name")
                                .semantics(mergeDescendants = false) {
                                    contentDescription = "$name ${assessmentPieceLabel(piece)}"
                                }
                                .clickable {
                                    // Taps are ignored outside in_progress, so the board cannot be
                                    // changed during feedback or before the position is set up.
                                    if (state.status != "in_progress") return@clickable
                                    if (selected != null) {
                                        // With an origin selected, a tap on one of its legal
                                        // destinations sends the move in lowercase UCI form
                                        // together with the moving piece, read from the origin
                                        // before anything changes.
                                        val move = legal.firstOrNull { it.to.toString().equals(name, true) }
                                        if (move != null) {
                                            onAnswer(move.toString().lowercase(), board.getPiece(move.from))
                                            return@clickable
                                        }
                                    }
                                    // Otherwise the tap reselects: a piece of the side to move
                                    // becomes the new origin, and any other square sends an empty
                                    // string, which matches no square and so clears the
                                    // highlights.
                                    if (piece != Piece.NONE && piece.pieceSide == board.sideToMove) {
                                        onSelect(name)
                                    } else {
                                        onSelect("")
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            if (piece != Piece.NONE && !isMoving) AssessmentPiece(piece)
                            if (target) {
                                Box(
                                    Modifier
                                        .size(9.dp)
                                        .clip(RoundedCornerShape(50))
                                        .background(AssessmentInk.copy(alpha = .25f)),
                                )
                            }
                            AssessmentCoordinates(file, rank, viewFile, viewRow)
                        }
                    }
                }
            }
        }
        // Converts the two square names to view cells the same way as the grid, then places the
        // overlay between them. For example, e2 to e4 from white's side runs from y=6 to y=4
        // cells, so at progress 0.5 the overlay sits at y=5 cells.
        if (motion != null) {
            val fromFile = motion.from[0] - 'a'
            val fromRank = motion.from[1] - '1'
            val toFile = motion.to[0] - 'a'
            val toRank = motion.to[1] - '1'
            val fromX = if (blackView) 7 - fromFile else fromFile
            val fromY = if (blackView) fromRank else 7 - fromRank
            val toX = if (blackView) 7 - toFile else toFile
            val toY = if (blackView) toRank else 7 - toRank
            // The offset lambda takes pixel values, so the square size is converted from dp
            // through the current density.
            val cell = with(density) { square.toPx() }
            val x = (fromX + (toX - fromX) * motion.progress.value) * cell
            val y = (fromY + (toY - fromY) * motion.progress.value) * cell
            AssessmentPiece(
                piece = motion.piece,
                modifier = Modifier
                    .offset { IntOffset(x.toInt(), y.toInt()) }
                    .size(square)
                    .alpha(1f)
                    .testTag("assessmentMovingPiece"),
            )
        }
    }
}

/**
 * Rank numbers go on the left column of the view and file letters on the bottom row, so they stay
 * on the outer edges when the board is flipped.
 */
@Composable
internal fun BoxScope.AssessmentCoordinates(file: Int, rank: Int, viewFile: Int, viewRow: Int) {
    if (viewFile == 0) {
        Text(
            "${rank + 1}",
            modifier = Modifier.align(Alignment.TopStart).padding(start = 2.dp, top = 1.dp),
            color = if ((file + rank) % 2 == 0) Color(0xFFFFFFFF) else Color(0xFF577448),
            fontSize = 8.sp,
        )
    }
    if (viewRow == 7) {
        Text(
            "${'a' + file}",
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 2.dp, bottom = 1.dp),
            color = if ((file + rank) % 2 == 0) Color(0xFFFFFFFF) else Color(0xFF577448),
            fontSize = 8.sp,
        )
    }
}

/**
 * Chooses a drawable by piece type and side. Any side other than white uses the black art, and any
 * type other than the five named ones falls through to the pawn images.
 */
@Composable
internal fun AssessmentPiece(piece: Piece, modifier: Modifier = Modifier) {
    val white = piece.pieceSide == Side.WHITE
    val drawable = when (piece.pieceType) {
        PieceType.KING -> if (white) R.drawable.white_king else R.drawable.black_king
        PieceType.QUEEN -> if (white) R.drawable.white_queen else R.drawable.black_queen
        PieceType.ROOK -> if (white) R.drawable.white_rook else R.drawable.black_rook
        PieceType.BISHOP -> if (white) R.drawable.white_bishop else R.drawable.black_bishop
        PieceType.KNIGHT -> if (white) R.drawable.white_knight else R.drawable.black_knight
        else -> if (white) R.drawable.white_pawn else R.drawable.black_pawn
    }
    // The image has no content description because each square's semantics already names the
    // square and its piece.
    Image(painterResource(drawable), null, modifier.fillMaxSize())
}

/**
 * Turns a theme id into a Spanish heading; unknown ids become a generic position label instead of
 * showing the raw id.
 */
private fun assessmentThemeLabel(theme: String): String = when (theme) {
    "tactic" -> "Táctica"
    "threat" -> "Amenazas"
    "mate" -> "Mate"
    "capture" -> "Capturas"
    "defense" -> "Defensa"
    else -> "Posición"
}

/**
 * Text used in each square's content description, e.g. "e4 PAWN blanco": the piece type appears as
 * its enum name, followed by a Spanish colour word. Empty squares read "vacía".
 */
private fun assessmentPieceLabel(piece: Piece): String {
    if (piece == Piece.NONE) return "vacía"
    val side = if (piece.pieceSide == Side.WHITE) "blanco" else "negro"
    return "${piece.pieceType} $side"
}
