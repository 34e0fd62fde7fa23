/*
 * Clears the controller's onChange callback when the Compose effect is disposed.
 */
package com.dorrefen.ajedrez

import androidx.compose.runtime.DisposableEffectResult

class AssessmentOnDispose(private val controller: AssessmentController) : DisposableEffectResult {
    override fun dispose() {
        controller.onChange = null
    }
}
