package com.dorrefen.ajedrez

/** A read of the learning progress stored in SharedPreferences. */
data class LearningProgressSnapshot(
    val currentModuleId: String?,
    val currentExampleIndex: Int?,
    val modules: List<LearningModuleProgress>,
) {
    /**
     * Counts modules whose progress reports complete.
     */
    val completedModules: Int get() = modules.count { module -> module.complete }

    /**
     * Returns null for an unknown id.
     */
    fun module(moduleId: String): LearningModuleProgress? = modules.firstOrNull { module -> module.moduleId == moduleId }
}
