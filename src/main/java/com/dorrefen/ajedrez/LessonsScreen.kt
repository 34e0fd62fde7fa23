/*
 * Shows either the list of lesson modules or one module's page, chosen by a remembered module id
 * where null means the list. Progress is read through a snapshot rebuilt when progress.revision
 * changes. Both opening an example and Continuar ask the progress object for a selection before
 * calling onOpen.
 */
package com.dorrefen.ajedrez

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The lessons: the list of modules with their progress, and a module's page with its idea and its
 * two examples. Opening an example hands its selection to onOpen, which shows its puzzle. The page
 * of the stored current module opens first.
 */
@Composable
fun LessonsScreen(
    progress: LearningProgress,
    modules: List<LessonModule>,
    onOpen: (LessonModule, LearningSelection) -> Unit,
    onExit: () -> Unit,
) {
    // Keyed on revision only, so recorded results appear here only when recording also changes
    // that value.
    val snapshot = remember(progress.revision) { progress.snapshot(modules) }
    // Seeded once. An id that matches no module shows the list, just as null does.
    var openId by remember { mutableStateOf(snapshot.currentModuleId) }
    // Keyed on openId, so the Continuar message clears when another page or the list is opened.
    var message by remember(openId) { mutableStateOf("") }
    val module = modules.firstOrNull { it.id == openId }
    // From the list the back button leaves the screen; from a module page it only returns to the
    // list.
    AppScreen(
        "LECCIONES", module?.title ?: "Ideas para mirar el tablero", "lessonsTitle",
        if (module == null) "Salir" else "Módulos", "lessonsBack", { if (module == null) onExit() else openId = null },
    ) {
        if (module == null) {
            Text(
                "${snapshot.completedModules} de ${modules.size} módulos completos",
                modifier = Modifier.testTag("lessonsCompleted"),
                color = AssessmentGreen,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            modules.forEach { item ->
                val solved = snapshot.module(item.id)?.solvedCount ?: 0
                // A module absent from the snapshot counts as none solved, e.g. 0 de 2 ejemplos
                // resueltos.
                EntryCard(item.title, "$solved de ${item.examples.size} ejemplos resueltos", "lessonModule_${item.id}") { openId = item.id }
            }
        } else {
            if (module.humanReviewPending) {
                Text(
                    "Este módulo todavía espera una revisión humana.",
                    modifier = Modifier.testTag("lessonReviewPending"),
                    color = AssessmentMuted,
                    fontSize = 11.sp,
                )
            }
            Text(module.idea, color = AssessmentInk, fontSize = 14.sp, lineHeight = 20.sp)
            Text("Qué observar: ${module.whatToObserve}", color = AssessmentMuted, fontSize = 13.sp, lineHeight = 18.sp)
            // Results pair with examples by index; a missing list or index shows the example as
            // pending.
            val examples = snapshot.module(module.id)?.examples.orEmpty()
            module.examples.forEachIndexed { index, example ->
                val result = examples.getOrNull(index)
                // Highlights the stored current example only when this page is also the stored
                // current module.
                val current = snapshot.currentModuleId == module.id && snapshot.currentExampleIndex == index
                // A tap asks selectExample for a selection and opens it; a null answer makes the
                // tap do nothing.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (current) AssessmentSoft else AssessmentPaper)
                        .border(1.dp, AssessmentLine, RoundedCornerShape(12.dp))
                        .clickable { progress.selectExample(module, index)?.let { onOpen(module, it) } }
                        .testTag("lessonExample_$index")
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                ) {
                    Text(
                        "Ejemplo ${index + 1} · " + when {
                            result?.solved != true -> "Pendiente"
                            // Reaching this branch means the result exists and is solved. Assisted
                            // must be exactly true for this wording, so null reads as unassisted.
                            result.assisted == true -> "Resuelto con ayuda"
                            else -> "Resuelto sin ayuda"
                        },
                        color = AssessmentGreen,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(example.observation, color = AssessmentInk, fontSize = 13.sp)
                    Text(example.question, color = AssessmentMuted, fontSize = 13.sp)
                }
            }
            Text(module.reflection, color = AssessmentMuted, fontSize = 13.sp, lineHeight = 18.sp)
            // continueExample chooses which example to open next; when it returns null the message
            // is shown and nothing opens.
            Button(
                onClick = {
                    val next = progress.continueExample(module)
                    if (next == null) message = "Ya resolviste los dos ejemplos de este módulo." else onOpen(module, next)
                },
                modifier = Modifier.fillMaxWidth().height(44.dp).testTag("lessonContinue"),
                colors = ButtonDefaults.buttonColors(containerColor = AssessmentGreen),
            ) { Text("Continuar") }
            if (message.isNotBlank()) Text(message, color = AssessmentMuted, fontSize = 12.sp)
        }
    }
}
