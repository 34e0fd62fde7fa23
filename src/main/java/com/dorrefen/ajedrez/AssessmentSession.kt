/*
 * Holds one assessment run's state: a fixed bank identity and seed, plus question and answer lists
 * and current-item fields that change in place.
 */
package com.dorrefen.ajedrez

/**
 * copy() is shallow, so a copied session shares the same questionIds and answers lists, and
 * changing one changes both.
 */
data class AssessmentSession(
    val sessionId: String,
    val bankVersion: Int,
    val bankFingerprint: String,
    val seed: Long,
    val questionIds: MutableList<String>,
    val answers: MutableList<AssessmentAnswer>,
    var currentItemId: String?,
    var positionFen: String?,
    var lastMoveUci: String?,
    var targetDifficulty: Int,
    var correctStreak: Int,
    var currentAssisted: Boolean,
    var hintVisible: Boolean,
    var feedback: AssessmentFeedback?,
    var status: String,
    var result: AssessmentResult?,
)
