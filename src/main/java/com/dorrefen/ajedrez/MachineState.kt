/*
 * Immutable snapshot of a game against the machine, where later defaults are derived from earlier
 * constructor arguments.
 */
package com.dorrefen.ajedrez

import java.util.UUID

/**
 * Defaults run per construction, so each new instance gets a fresh random session id, while copy()
 * keeps the current sessionId and strengthProfileId unless they are passed explicitly.
 */
data class MachineState(
    val baseFen: String,
    val moves: List<String>,
    val side: String,
    val level: Int,
    val strengthProfileId: String = MachineLevel.values.getValue(level).profileId,
    val outcome: String? = null,
    val status: String = "ready",
    val statusMessage: String = "",
    val sessionId: String = UUID.randomUUID().toString(),
    val practiceContext: MachinePracticeContext? = null,
    val goalPuzzleId: String? = practiceContext?.puzzleId,
    val goalResult: String? = null,
    val goalAcknowledged: Boolean = false,
)
