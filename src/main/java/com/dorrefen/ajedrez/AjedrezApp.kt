/*
 * Routes between a home menu and four screens through one remembered screen name. It keeps the
 * objects they share across switches: the trainer, lesson progress, the parsed lessons and a
 * factory for the machine game. Opening a lesson example selects its puzzle in the trainer, and an
 * effect records the lesson result once the trainer reports that puzzle finished. Each path into
 * the machine screen first sets the factory, and the screen builds its game from it on entry and
 * closes it on leaving.
 */
package com.dorrefen.ajedrez

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The app's home: a title and one entry for each part of the app, each opening its screen. */
@Composable
fun AjedrezApp() {
    val context = LocalContext.current
    var screen by remember { mutableStateOf("home") }
    // Remembered without keys, these are created once while AjedrezApp stays composed, so every
    // screen switch reuses the same trainer and progress objects and the lessons are parsed only
    // once.
    val trainer = remember { Trainer(context) }
    val learning = remember { LearningProgress(context) }
    val lessons = remember { LearningProgress.parseLessons(context) }
    // The lesson example being played in the trainer, if the trainer was opened from a lesson.
    var lesson by remember { mutableStateOf<Pair<LessonModule, LearningSelection>?>(null) }
    // Makes the game that the machine screen shows: the saved one, or a new one.
    var openGame by remember { mutableStateOf<(Context) -> MachineGame>({ MachineGame(it) }) }
    // Reruns when a lesson is opened or the trainer's done flag changes. It records a success only
    // for the lesson's own puzzle, finished with the solution not revealed, and passes the
    // trainer's assisted flag through.
    LaunchedEffect(lesson, trainer.state.done) {
        val (module, selection) = lesson ?: return@LaunchedEffect
        val state = trainer.state
        if (state.id == selection.puzzleId && state.done && !state.revealed) {
            learning.recordExampleResult(module, selection.exampleIndex, success = true, assisted = state.assisted)
        }
    }
    // Leaving the trainer returns to the lessons if a lesson was open, and always clears the
    // lesson. Opening a lesson example widens the trainer's rating range to include the puzzle
    // before selecting it: with a range of 1000 to 1400 and a puzzle rated 1600, select receives
    // 1000 and 1600. The selection's puzzle id must exist in trainer.puzzles, since first throws
    // otherwise.
    when (screen) {
        "trainer" -> TrainerScreen(
            trainer,
            onExit = { screen = if (lesson == null) "home" else "lessons"; lesson = null },
            onPractice = { puzzle ->
                // The saved game, without its engine, gives the level last chosen.
                openGame = { MachineGame(it, startPaused = true).apply { practise(this, puzzle); start() } }
                screen = "machine"
            },
        )
        "lessons" -> LessonsScreen(
            progress = learning,
            modules = lessons,
            onOpen = { module, selection ->
                val rating = trainer.puzzles.first { it.id == selection.puzzleId }.rating
                trainer.select(selection.puzzleId, 0, minOf(trainer.state.low, rating), maxOf(trainer.state.high, rating), false)
                lesson = module to selection
                screen = "trainer"
            },
            onExit = { screen = "home" },
        )
        "machine" -> {
            // Built only when this branch enters composition. A later change to openGame while the
            // screen is shown does not rebuild it, so the next practice puzzle is started on this
            // same game through practise.
            val game = remember { openGame(context) }
            // Leaving the machine screen disposes the effect and closes the game, and the next
            // visit builds a new one from openGame.
            DisposableEffect(game) { onDispose { game.close() } }
            // The current practice puzzle id, empty outside practice, is passed so
            // nextPuzzleFromPool can pick another from the trainer's candidates. The lambda
            // returns whether one was found and started.
            MachineScreen(game, onExit = { screen = "home" }, onNextPuzzle = {
                val current = game.state?.practiceContext?.puzzleId.orEmpty()
                nextPuzzleFromPool(trainer.candidates(), current)?.also { practise(game, it) } != null
            })
        }
        "assessment" -> AssessmentScreen(
            controller = remember { AssessmentController(context, excludedSourceIds = trainer.attempts.map { it.id }.toSet()) },
            onExit = { screen = "home" },
            onComplete = { },
            onTrySuggestedLevel = { level ->
                openGame = { MachineGame(it, mode = "new", level = level.toString()) }
                screen = "machine"
            },
        )
        else -> Column(
            Modifier
                .fillMaxSize()
                .background(AssessmentPaper)
                .safeDrawingPadding()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SectionLabel("APRENDER AJEDREZ")
            Text("Ajedrez", color = AssessmentInk, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            EntryCard("Problemas", "Resolvé mates y combinaciones, con pistas y la solución.", "homeTrainer") {
                screen = "trainer"
            }
            EntryCard("Lecciones", "Ideas con dos ejemplos cada una, para resolver en el tablero.", "homeLessons") {
                screen = "lessons"
            }
            EntryCard("Jugar contra la máquina", "Una partida contra el motor, del nivel de inicio al más fuerte.", "homeMachine") {
                // Reset here because the trainer and assessment replace the factory; without it,
                // this entry would reopen the last practice or suggested-level setup instead of
                // the default game.
                openGame = { MachineGame(it) }
                screen = "machine"
            }
            EntryCard("Encontrar mi punto de partida", "Una guía opcional que sugiere un nivel para empezar.", "homeAssessment") {
                screen = "assessment"
            }
        }
    }
}

/** Starts a practice game from the puzzle's position, with the user on the side to move. */
private fun practise(game: MachineGame, puzzle: Puzzle) {
    // The FEN's second field is the side to move, so a FEN whose second field is b has the user
    // play black. The FEN must contain that field.
    val side = if (puzzle.fen.split(" ")[1] == "w") "white" else "black"
    // Restarts from the puzzle position with no earlier moves at the game's current level, so the
    // game must already have a state. The context carries the puzzle's details and its goal, which
    // the machine screen shows.
    game.startPractice(
        puzzle.fen,
        emptyList(),
        side,
        game.state!!.level.toString(),
        MachinePracticeContext(puzzle.label, puzzle.objective, puzzle.theme, puzzle.id, side, "trainer", goal = machineGoalForPuzzle(puzzle)),
    )
}

/**
 * The frame of the trainer, lessons and machine screens, drawn like the assessment's: a small
 * label, a title and an exit button above the content, which scrolls.
 */
@Composable
internal fun AppScreen(
    label: String,
    title: String,
    titleTag: String,
    exit: String,
    exitTag: String,
    onExit: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(AssessmentPaper)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weighted column takes the width left after the exit button, so a long title
            // wraps instead of pushing the button out of the row.
            Column(Modifier.weight(1f)) {
                SectionLabel(label)
                Text(title, modifier = Modifier.testTag(titleTag), color = AssessmentInk, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
            }
            TextButton(onClick = onExit, modifier = Modifier.testTag(exitTag)) { Text(exit) }
        }
        content()
    }
}

/** One option of a choice, filled while it is chosen. */
@Composable
internal fun Choice(text: String, chosen: Boolean, tag: String, onChoose: () -> Unit) {
    // Clip comes before background and clickable so the fill and the touch feedback follow the
    // rounded shape. Padding comes last so the whole padded chip responds to taps.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (chosen) AssessmentGreen else AssessmentSoft)
            .clickable(onClick = onChoose)
            .testTag(tag)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (chosen) Color.White else AssessmentInk,
        fontSize = 12.sp,
    )
}

/**
 * Small bold caption placed above a screen's title or a group of controls.
 */
@Composable
internal fun SectionLabel(text: String) {
    Text(text, color = AssessmentMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.1.sp)
}

/** A card that opens something: an entry of the home or a lesson module. */
@Composable
internal fun EntryCard(title: String, detail: String, tag: String, onOpen: () -> Unit) {
    // The border uses the same 12 dp shape as the clip, so it outlines the rounded fill; the whole
    // padded card is clickable and carries the test tag.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AssessmentSoft)
            .border(1.dp, AssessmentLine, RoundedCornerShape(12.dp))
            .clickable(onClick = onOpen)
            .testTag(tag)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(title, color = AssessmentInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(detail, color = AssessmentMuted, fontSize = 12.sp)
    }
}
