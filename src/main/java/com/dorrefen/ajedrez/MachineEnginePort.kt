/*
 * Describes a move search delivered through a one-shot result callback, plus cancellation.
 */
package com.dorrefen.ajedrez

interface MachineEnginePort {
    fun search(
        fen: String,
        moves: List<String>,
        eloTarget: Int?,
        skillLevel: Int,
        depth: Int,
        moveTimeMs: Long,
        timeoutMs: Long,
        result: (Result<String?>) -> Unit,
    )

    fun cancel()
}
