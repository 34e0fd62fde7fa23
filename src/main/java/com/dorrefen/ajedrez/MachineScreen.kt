/*
 * Draws a game against the engine from the game's state, which it reads on each composition and
 * never edits. Moves, promotions, goal acknowledgement, retry, abandon and new games all go
 * through calls on the game. Selection and a pending promotion are keyed on the session and move
 * count, so they reset after every move or new session, and the slide animation restarts on the
 * same keys. The level and colour pickers hold local choices that reach the game only through
 * Nueva partida.
 */
package com.dorrefen.ajedrez

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A game against the engine: level and colour for a new game, the board with the last move
 * sliding into place, the engine's status and the outcome. Every action goes to the game, which
 * saves itself.
 */
@Composable
fun MachineScreen(game: MachineGame, onExit: () -> Unit, onNextPuzzle: () -> Boolean) {
    // With no state the screen draws nothing until the game has one.
    val state = game.state ?: return
    // Seeded once from the state; these only feed newGame and do not follow later games.
    var level by remember { mutableStateOf(state.level) }
    var color by remember { mutableStateOf(state.side) }
    // A move by either side changes the move count, clearing a half-made selection or promotion
    // choice.
    var selected by remember(state.sessionId, state.moves.size) { mutableStateOf<String?>(null) }
    var promotion by remember(state.sessionId, state.moves.size) { mutableStateOf<MachinePromotionRequest?>(null) }
    // The effect below also runs on the first composition. snapTo(0) puts the last move's pieces
    // at their origin, and the tween returns progress to 1 in 280 ms, where PlayBoard draws them
    // on their squares again.
    val slide = remember { Animatable(1f) }
    LaunchedEffect(state.sessionId, state.moves.size) {
        slide.snapTo(0f)
        slide.animateTo(1f, tween(durationMillis = 280))
    }
    // The goal result seen before the latest change, so the goal dialog opens when it is reached.
    var previousGoal by remember(state.sessionId) { mutableStateOf<String?>(null) }
    var goalDialog by remember(state.sessionId) { mutableStateOf(false) }
    var practiceMessage by remember(state.sessionId) { mutableStateOf("") }
    // shouldPresentGoalDialog compares the new goal result with the one seen before. Storing it
    // afterwards makes the next change compare against this one, and both reset with a new
    // session.
    LaunchedEffect(state.sessionId, state.goalResult) {
        if (shouldPresentGoalDialog(previousGoal, state.goalResult, state.goalAcknowledged)) goalDialog = true
        previousGoal = state.goalResult
    }
    // Moves are UCI strings: characters 2 and 3 name the destination and anything after the fourth
    // is a promotion letter, so e7e8q targets e8 with q.
    val targets = selected?.let { game.legalMoves(it) }.orEmpty()
    // Replayed from the saved moves once per composition, for the turn, the board and a promotion.
    val board = game.board
    // chesslib's side prints as WHITE or BLACK, so it is lowercased to compare with state.side. A
    // finished game is never the user's turn.
    val userTurn = state.outcome == null && board.sideToMove.toString().lowercase() == state.side
    // levels.getValue throws for a level it does not hold, so the state's level must be one of its
    // keys.
    AppScreen(
        "CONTRA LA MÁQUINA", "Nivel ${state.level} · ${game.levels.getValue(state.level).strengthLabel}", "machineLevel",
        "Salir", "machineExit", onExit,
    ) {
        Text(
            machineStatusText(state, userTurn),
            modifier = Modifier.testTag("machineStatus"),
            color = if (state.status == "error") Color(0xFFB3261E) else AssessmentGreen,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The objective reads mate for a mate goal, advantage when no verified line exists, and
        // otherwise the first verified line joined by spaces. Logrado is appended once any goal
        // result exists.
        state.practiceContext?.let { practice ->
            Text(
                "Práctica: ${practice.objective} · " + when {
                    practice.goal?.type == "mate" -> "Objetivo: dar jaque mate."
                    practice.goal?.verifiedLines.isNullOrEmpty() -> "Objetivo: sacar ventaja."
                    else -> "Objetivo: jugar la línea verificada " + practice.goal.verifiedLines.first().joinToString(" ") + "."
                } + if (state.goalResult != null) " ¡Logrado!" else "",
                modifier = Modifier.testTag("machineGoal"),
                color = AssessmentInk,
                fontSize = 13.sp,
            )
            // A false return means the pool had no other puzzle; a successful one clears an
            // earlier message.
            OutlinedButton(
                onClick = { practiceMessage = if (onNextPuzzle()) "" else "No hay otro problema con el filtro del entrenamiento." },
                modifier = Modifier.testTag("machineNextPuzzle"),
            ) { Text("Siguiente problema") }
            if (practiceMessage.isNotBlank()) Text(practiceMessage, color = AssessmentMuted, fontSize = 12.sp)
        }
        // The game's acknowledged flag also hides the dialog, so once the game reports
        // acknowledgement it stays closed even if the local flag is set again.
        if (goalDialog && !state.goalAcknowledged) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFF2F7EC))
                    .border(1.dp, AssessmentGreen, RoundedCornerShape(12.dp))
                    .testTag("machineGoalDialog")
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Any goal result other than mate is worded as the winning line.
                Text(
                    if (state.goalResult == "mate") "¡Objetivo cumplido: diste jaque mate!" else "¡Objetivo cumplido: jugaste la línea ganadora!",
                    color = AssessmentInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Button(
                    onClick = { goalDialog = false; game.acknowledgeGoal() },
                    modifier = Modifier.testTag("machineGoalAcknowledge"),
                    colors = ButtonDefaults.buttonColors(containerColor = AssessmentGreen),
                ) { Text("Entendido") }
            }
        }
        if (state.status == "error") {
            OutlinedButton(onClick = { game.retry() }, modifier = Modifier.testTag("machineRetry")) { Text("Reintentar") }
        }
        PlayBoard(
            board = board,
            whiteBottom = state.side == "white",
            selected = selected,
            targets = targets.map { it.substring(2, 4) }.toSet(),
            marked = emptySet(),
            tagPrefix = "machine",
            onTap = { square ->
                val from = selected
                val matches = targets.filter { from != null && it.startsWith(from + square) }
                selected = null
                when {
                    // Several matches come from one promotion, one move per piece letter, e.g.
                    // e7e8q and e7e8n. The request keeps the session, FEN and move count with the
                    // squares and offers the letters.
                    matches.size > 1 -> promotion = MachinePromotionRequest(
                        state.sessionId, board.fen, state.moves.size, from!!, square, state.side,
                        matches.map { it.substring(4) },
                    )
                    matches.size == 1 -> game.play(matches[0])
                    // Only a square with legal moves during the user's turn is selected. Any other
                    // tap just clears the selection, so no move is sent without a match.
                    userTurn && game.legalMoves(square).isNotEmpty() -> selected = square
                }
            },
            moving = machineAnimationPaths(state.baseFen, state.moves),
            progress = slide.value,
        )
        promotion?.let { request ->
            PromotionChoice(request.choices, "machine") { piece ->
                promotion = null
                // Appends the chosen letter, e.g. e7 and e8 with q give e7e8q; the request is
                // cleared first.
                game.play(request.from + request.to + piece)
            }
        }
        // Abandon is offered only while the game has no outcome.
        if (state.outcome == null) {
            OutlinedButton(
                onClick = { game.abandon() },
                modifier = Modifier.fillMaxWidth().height(44.dp).testTag("machineAbandon"),
                border = BorderStroke(1.dp, AssessmentLine),
            ) { Text("Abandonar") }
        }
        SectionLabel("NUEVA PARTIDA")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            game.levels.values.forEach { option ->
                Choice(option.pickerLabel, option.number == level, "machineLevel_${option.number}") { level = option.number }
            }
        }
        // Shows the strength of the level picked below, while the title shows the one being
        // played.
        Text(game.levels.getValue(level).strengthLabel, color = AssessmentMuted, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("white" to "Blancas", "black" to "Negras", "random" to "Al azar").forEach { (value, name) ->
                Choice(name, value == color, "machineColor_$value") { color = value }
            }
        }
        // newGame takes the level as text and the colour as chosen, including random.
        Button(
            onClick = { game.newGame(color, level.toString()) },
            modifier = Modifier.fillMaxWidth().height(44.dp).testTag("machineNewGame"),
            colors = ButtonDefaults.buttonColors(containerColor = AssessmentGreen),
        ) { Text("Nueva partida") }
    }
}

/**
 * An outcome takes precedence over the status. An unknown outcome falls through to the status,
 * where loading, thinking and error come before the turn line.
 */
private fun machineStatusText(state: MachineState, userTurn: Boolean): String = when (state.outcome) {
    "white-win" -> "Ganaron las blancas por jaque mate."
    "black-win" -> "Ganaron las negras por jaque mate."
    "draw-stalemate" -> "Tablas por ahogado."
    "draw-insufficient-material" -> "Tablas por material insuficiente."
    "draw" -> "Tablas."
    "abandoned" -> "Abandonaste la partida."
    else -> when (state.status) {
        "loading" -> "Cargando el motor…"
        "thinking" -> "La máquina está pensando…"
        "error" -> state.statusMessage
        else -> if (userTurn) "Tu turno." else "Turno de la máquina."
    }
}
