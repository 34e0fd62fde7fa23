/*
 * Android entry activity that draws edge to edge and hosts the Compose content from AjedrezApp.
 */
package com.dorrefen.ajedrez

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the composed UI is laid out behind the system bars.
        enableEdgeToEdge()
        setContent { AjedrezApp() }
    }
}
