/*
 * Lays out the trainer's puzzle screen around trainer.state, trainer.puzzle and trainer.board,
 * which it reads on each composition, and sends every action to the trainer. The filter controls
 * edit local drafts that reach the trainer only when Aplicar calls configure, which can refuse
 * them. Board selection and a pending promotion are keyed on the puzzle id, and each tap clears
 * the selection before deciding what it means.
 */
package com.dorrefen.ajedrez

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Names of matchesCategory's categories, by number. */
internal val trainerCategories = listOf(
    "Todos", "Mate en 1", "Mate en 2", "Mate en 3", "Mate en 4",
    "Doble ataque", "Clavada", "Pieza indefensa", "Ganancia material",
)

/**
 * Solves the trainer's puzzles on a board, with hints, the solution, the next puzzle, filters and
 * a list of the puzzles that the filters hold. Every action goes to the trainer, which saves
 * itself.
 */
@Composable
fun TrainerScreen(trainer: Trainer, onExit: () -> Unit, onPractice: (Puzzle) -> Unit) {
    val state = trainer.state
    val puzzle = trainer.puzzle
    // The side to move, the FEN's second field, also sets the orientation, so that side always
    // plays from the bottom.
    val whiteBottom = puzzle.fen.split(" ")[1] == "w"
    // Keyed on the puzzle id only, unlike the machine screen; taps clear the selection themselves.
    var selected by remember(state.id) { mutableStateOf<String?>(null) }
    var promotion by remember(state.id) { mutableStateOf<List<String>>(emptyList()) }
    // Drafts are seeded when the screen enters composition. While it stays shown, only these
    // controls change them; select and next do not.
    var category by remember { mutableStateOf(state.category) }
    var low by remember { mutableStateOf(state.low) }
    var high by remember { mutableStateOf(state.high) }
    var review by remember { mutableStateOf(state.review) }
    // Kept until the next Aplicar, which clears it on success.
    var filterMessage by remember { mutableStateOf("") }
    val targets = selected?.let { trainer.movesFrom(it) }.orEmpty()
    AppScreen("PROBLEMAS", "${puzzle.label} · ${puzzle.rating}", "trainerLabel", "Salir", "trainerExit", onExit) {
        Text(
            if (whiteBottom) "Juegan las blancas." else "Juegan las negras.",
            modifier = Modifier.testTag("trainerSide"),
            color = AssessmentGreen,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        PlayBoard(
            board = trainer.board,
            whiteBottom = whiteBottom,
            selected = selected,
            targets = targets.map { it.substring(2, 4) }.toSet(),
            marked = if (state.status == "illegal" || state.status == "incorrect") {
                // Outlines both squares of the last move, e.g. e2e4 marks e2 and e4. take(2) drops
                // a promotion letter, so e7e8q marks e7 and e8.
                setOf(state.lastMove.take(2), state.lastMove.drop(2).take(2))
            } else emptySet(),
            tagPrefix = "trainer",
            onTap = { square ->
                val from = selected
                val matches = targets.filter { from != null && it.startsWith(from + square) }
                selected = null
                // A tap on a piece that can move selects it; any other tap with a selection is
                // sent as a move, so the trainer answers an illegal one with its message.
                when {
                    // Several matches only come from a promotion; the full moves are kept so the
                    // chosen letter can be mapped back.
                    matches.size > 1 -> promotion = matches
                    matches.size == 1 -> trainer.play(matches[0])
                    trainer.movesFrom(square).isNotEmpty() -> selected = square
                    // Reached with a selection but no match and no movable piece on the tapped
                    // square: e2 then e5 sends e2e5 even if it is not legal.
                    from != null -> trainer.play(from + square)
                }
            },
        )
        if (promotion.isNotEmpty()) {
            PromotionChoice(promotion.map { it.substring(4) }, "trainer") { piece ->
                val uci = promotion.first { it.endsWith(piece) }
                promotion = emptyList()
                trainer.play(uci)
            }
        }
        // Any status outside success, illegal, incorrect and unverified uses the muted colour.
        if (state.message.isNotBlank()) {
            Text(
                state.message,
                modifier = Modifier.testTag("trainerMessage"),
                color = when (state.status) {
                    "success" -> AssessmentGreen
                    "illegal", "incorrect" -> Color(0xFFB3261E)
                    "unverified" -> Color(0xFF8A5A00)
                    else -> AssessmentMuted
                },
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // Hidden when blank and once the puzzle is done.
        trainer.hintText().takeIf { it.isNotBlank() && !state.done }?.let {
            Text(it, modifier = Modifier.testTag("trainerHintText"), color = AssessmentGreen, fontSize = 12.sp)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The first press asks for a hint; with state.hint above 0 the same button plays it.
            // It is disabled once the puzzle is done, while Ver solución stays enabled. Both clear
            // the selection so no stale targets remain.
            OutlinedButton(
                onClick = { selected = null; trainer.hint() },
                modifier = Modifier.weight(1f).height(44.dp).testTag("trainerHint"),
                enabled = !state.done,
                border = BorderStroke(1.dp, AssessmentLine),
            ) { Text(if (state.hint > 0) "Jugar la pista" else "Pista") }
            OutlinedButton(
                onClick = { selected = null; trainer.reveal() },
                modifier = Modifier.weight(1f).height(44.dp).testTag("trainerReveal"),
                border = BorderStroke(1.dp, AssessmentLine),
            ) { Text("Ver solución") }
        }
        if (state.revealed) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { trainer.solutionStep(-1) }, modifier = Modifier.testTag("trainerSolutionBack")) { Text("Anterior") }
                // Lists the first solutionStep moves in SAN: at step 2 of a three-move solution,
                // the first two are shown.
                Text(
                    "Jugada ${state.solutionStep} de ${puzzle.moves.size}: " + puzzle.san.take(state.solutionStep).joinToString(" "),
                    modifier = Modifier.weight(1f).testTag("trainerSolutionStep"),
                    color = AssessmentInk,
                    fontSize = 12.sp,
                )
                TextButton(onClick = { trainer.solutionStep(1) }, modifier = Modifier.testTag("trainerSolutionForward")) { Text("Siguiente jugada") }
            }
        }
        Button(
            onClick = { trainer.next() },
            modifier = Modifier.fillMaxWidth().height(44.dp).testTag("trainerNext"),
            colors = ButtonDefaults.buttonColors(containerColor = AssessmentGreen),
        ) { Text("Siguiente") }
        // Hands the current puzzle over as it is; the caller decides how practice starts.
        OutlinedButton(
            onClick = { onPractice(puzzle) },
            modifier = Modifier.fillMaxWidth().height(44.dp).testTag("trainerPractice"),
            border = BorderStroke(1.dp, AssessmentLine),
        ) { Text("Practicar contra la máquina") }
        SectionLabel("FILTROS")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            trainerCategories.forEachIndexed { index, name ->
                Choice(name, index == category, "trainerCategory_$index") { category = index }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Rating desde $low", modifier = Modifier.weight(1f), color = AssessmentInk, fontSize = 13.sp)
            // Steps of 100 keep 400 ≤ low ≤ high ≤ 2600: with both at 1500, raising low or
            // lowering high leaves them at 1500.
            TextButton(onClick = { low = (low - 100).coerceAtLeast(400) }, modifier = Modifier.testTag("trainerLowDown")) { Text("−") }
            TextButton(onClick = { low = (low + 100).coerceAtMost(high) }, modifier = Modifier.testTag("trainerLowUp")) { Text("+") }
            Text("hasta $high", modifier = Modifier.weight(1f), color = AssessmentInk, fontSize = 13.sp)
            TextButton(onClick = { high = (high - 100).coerceAtLeast(low) }, modifier = Modifier.testTag("trainerHighDown")) { Text("−") }
            TextButton(onClick = { high = (high + 100).coerceAtMost(2600) }, modifier = Modifier.testTag("trainerHighUp")) { Text("+") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Tapping the text toggles the draft; like the other filters it takes effect only
            // through Aplicar.
            Text(
                if (review) "Solo repaso: sí" else "Solo repaso: no",
                modifier = Modifier.weight(1f).clickable { review = !review }.testTag("trainerReview"),
                color = AssessmentInk,
                fontSize = 13.sp,
            )
            // A false result from configure keeps the trainer's previous filter, as the message
            // says, while the drafts stay as edited.
            OutlinedButton(
                onClick = {
                    filterMessage = if (trainer.configure(category, low, high, review)) ""
                    else "Ningún problema cumple ese filtro; se mantiene el anterior."
                },
                modifier = Modifier.testTag("trainerApply"),
            ) { Text("Aplicar") }
        }
        if (filterMessage.isNotBlank()) {
            Text(filterMessage, modifier = Modifier.testTag("trainerFilterMessage"), color = Color(0xFFB3261E), fontSize = 12.sp)
        }
        SectionLabel("PROBLEMAS DEL FILTRO")
        // Built by trainer.candidates(), which never sees the unapplied drafts. A tap selects the
        // entry, and the current puzzle is marked and coloured.
        trainer.candidates().forEach { candidate ->
            Text(
                "${candidate.label} · ${candidate.rating}" + if (candidate.id == state.id) " (actual)" else "",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { trainer.select(candidate.id) }
                    .testTag("trainerCandidate_${candidate.id}")
                    .padding(vertical = 6.dp),
                color = if (candidate.id == state.id) AssessmentGreen else AssessmentInk,
                fontSize = 13.sp,
            )
        }
    }
}
