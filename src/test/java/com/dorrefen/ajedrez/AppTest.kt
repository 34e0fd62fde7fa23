package com.dorrefen.ajedrez

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun homeOpensTheAssessment() = runComposeUiTest {
        startApp()
        onNodeWithText("Ajedrez").assertIsDisplayed()
        tap("homeAssessment")
        onNodeWithText("Encontrar mi punto de partida").assertIsDisplayed()
        onNodeWithTag("assessmentStart").assertIsDisplayed()
    }
}
