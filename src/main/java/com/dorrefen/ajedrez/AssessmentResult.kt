/*
 * Final assessment summary: nullable recommended and suggested levels, a provisional flag,
 * confidence, per-theme reasons, and counts of assisted, unassisted and skipped answers.
 */
package com.dorrefen.ajedrez

data class AssessmentResult(
    val recommendedLevel: Int?,
    val suggestedLevel: Int?,
    val profileId: String?,
    val provisional: Boolean,
    val confidence: String,
    val reasons: List<AssessmentReason>,
    val assistedCount: Int,
    val unassistedCount: Int,
    val skippedCount: Int,
    val completedAt: Long
)
