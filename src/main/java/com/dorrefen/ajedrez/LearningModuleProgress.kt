/*
 * Module progress whose totals are recomputed from examples on every read.
 */
package com.dorrefen.ajedrez

data class LearningModuleProgress(
    val moduleId: String,
    val examples: List<LearningExampleProgress>
) {
    val solvedCount: Int get() = examples.count { it.solved }
    /**
     * An empty list counts as incomplete, even though all() alone would be true for it.
     */
    val complete: Boolean get() = examples.isNotEmpty() && examples.all { it.solved }
}
