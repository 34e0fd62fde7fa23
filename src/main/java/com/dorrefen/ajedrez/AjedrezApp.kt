package com.dorrefen.ajedrez

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
    when (screen) {
        "assessment" -> AssessmentScreen(
            controller = remember { AssessmentController(context) },
            onExit = { screen = "home" },
            onComplete = { },
            onTrySuggestedLevel = { screen = "home" },
        )
        else -> Column(
            Modifier
                .fillMaxSize()
                .background(AssessmentPaper)
                .safeDrawingPadding()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("APRENDER AJEDREZ", color = AssessmentMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.1.sp)
            Text("Ajedrez", color = AssessmentInk, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            HomeEntry("Encontrar mi punto de partida", "Una guía opcional que sugiere un nivel para empezar.", "homeAssessment") {
                screen = "assessment"
            }
        }
    }
}

@Composable
private fun HomeEntry(title: String, detail: String, tag: String, onOpen: () -> Unit) {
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
