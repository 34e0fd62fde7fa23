/*
 * Immutable snapshot of an assessment's screen and scoring state, whose defaults describe a fresh
 * session before any question is shown.
 */
package com.dorrefen.ajedrez

/**
 * As a data class, changes are made through copy(); the four nullable result fields are
 * independent slots, and nothing here keeps them in sync.
 */
data class AssessmentState(
    val status: String = "intro",
    val sessionId: String? = null,
    val bankVersion: Int = 1,
    val bankFingerprint: String = "",
    val questionNumber: Int = 0,
    val totalQuestions: Int = 0,
    val currentItem: AssessmentPrompt? = null,
    val positionFen: String? = null,
    val lastMoveUci: String? = null,
    val hintVisible: Boolean = false,
    val visibleHint: String? = null,
    val assisted: Boolean = false,
    val feedback: AssessmentFeedback? = null,
    val answeredCount: Int = 0,
    val assistedCount: Int = 0,
    val unassistedCount: Int = 0,
    val skippedCount: Int = 0,
    val result: AssessmentResult? = null,
    val currentResult: AssessmentResult? = null,
    val lastResult: AssessmentResult? = null,
    val lastValidResult: AssessmentResult? = null,
    val message: String = ""
)
