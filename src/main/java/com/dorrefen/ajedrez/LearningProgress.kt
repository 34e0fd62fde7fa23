/*
 * Keeps a learner's resume position and per-example results in private SharedPreferences, reads
 * them back as immutable snapshots, and parses the lesson catalogue from an asset. Callers pass
 * the parsed modules into every read and write, so stored data is always interpreted against the
 * current catalogue. Each write bumps a Compose-observable counter, letting the UI recompose and
 * take a fresh snapshot. The public methods are synchronized on the instance, so a snapshot never
 * interleaves with a write.
 */
package com.dorrefen.ajedrez

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONObject

/** Typed reader and writer for the learning progress kept in SharedPreferences. */
class LearningProgress(context: Context) {
    /**
     * Using the application context keeps this object from holding a short-lived context such as
     * an Activity.
     */
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Backed by Compose state, so reading revision during composition subscribes to changes; the
     * progress data itself lives only in preferences.
     */
    private val revisionState = mutableIntStateOf(0)

    /** Counter bumped on every write so Compose observers can react to progress changes. */
    val revision: Int get() = revisionState.intValue

    @Synchronized fun snapshot(modules: List<LessonModule>): LearningProgressSnapshot {
        val currentModuleId = preferences.getString(KEY_CURRENT_MODULE, null)
        // The contains check distinguishes a never-written index from a stored 0, which getInt
        // with a default of 0 alone could not do.
        val currentExampleIndex = preferences.takeIf { it.contains(KEY_CURRENT_INDEX) }?.getInt(KEY_CURRENT_INDEX, 0)
        val moduleProgress = modules.map { module ->
            LearningModuleProgress(
                moduleId = module.id,
                examples = module.examples.mapIndexed { index, example ->
                    val solved = preferences.getBoolean(solvedKey(module.id, example.positionId), false)
                    LearningExampleProgress(
                        exampleIndex = index,
                        puzzleId = example.positionId,
                        solved = solved,
                        assisted = if (solved) preferences.getBoolean(assistedKey(module.id, example.positionId), false) else null,
                    )
                },
            )
        }
        // The pointer is discarded when its module is gone or its index is out of range. For
        // example, a stored index 2 in a module with examples 0..1 makes both fields null
        // together.
        val resumeIsValid = currentModuleId != null &&
            currentExampleIndex != null &&
            modules.any { module -> module.id == currentModuleId && currentExampleIndex in module.examples.indices }
        return LearningProgressSnapshot(
            currentModuleId = currentModuleId.takeIf { resumeIsValid },
            currentExampleIndex = currentExampleIndex.takeIf { resumeIsValid },
            modules = moduleProgress,
        )
    }

    /** Selecting an example only moves the current position; it never records completion or assistance. */
    @Synchronized fun selectExample(module: LessonModule, exampleIndex: Int): LearningSelection? {
        // An out-of-range index returns null without writing anything or bumping revision.
        val example = module.examples.getOrNull(exampleIndex) ?: return null
        preferences.edit()
            .putString(KEY_CURRENT_MODULE, module.id)
            .putInt(KEY_CURRENT_INDEX, exampleIndex)
            .apply()
        // Bumped after apply(), which updates the in-memory preferences at once, so a snapshot
        // read after this sees the new position.
        revisionState.intValue += 1
        return LearningSelection(module.id, exampleIndex, example.positionId)
    }

    /** Selects the first unsolved example of the module in lesson order; completed examples are skipped. */
    @Synchronized fun continueExample(module: LessonModule): LearningSelection? {
        // Yields null when every example is solved or the module is empty, leaving the stored
        // position unchanged.
        val nextIndex = module.examples.indices.firstOrNull { index ->
            !preferences.getBoolean(solvedKey(module.id, module.examples[index].positionId), false)
        } ?: return null
        return selectExample(module, nextIndex)
    }

    /** Only a first successful attempt is recorded; failures and repeat solves return false. */
    @Synchronized fun recordExampleResult(module: LessonModule, exampleIndex: Int, success: Boolean, assisted: Boolean): Boolean {
        val example = module.examples.getOrNull(exampleIndex) ?: return false
        // A repeat solve returns before writing, so the assisted flag from the first solve is
        // never overwritten.
        if (!success || preferences.getBoolean(solvedKey(module.id, example.positionId), false)) return false
        // Computed before the write and excluding the example just solved. With two examples,
        // solving index 0 while 1 is unsolved moves the pointer to 1; solving the last unsolved
        // one leaves it on the solved index.
        val nextFallback = module.examples.indices.firstOrNull { index ->
            index != exampleIndex && !preferences.getBoolean(solvedKey(module.id, module.examples[index].positionId), false)
        }
        preferences.edit()
            .putBoolean(solvedKey(module.id, example.positionId), true)
            .putBoolean(assistedKey(module.id, example.positionId), assisted)
            .apply {
                // This runs inside Kotlin's apply scope function on the editor, and the trailing
                // apply() is the editor's commit.
                nextFallback?.let { index -> putString(KEY_CURRENT_MODULE, module.id).putInt(KEY_CURRENT_INDEX, index) }
                    ?: putString(KEY_CURRENT_MODULE, module.id).putInt(KEY_CURRENT_INDEX, exampleIndex)
            }
            .apply()
        revisionState.intValue += 1
        return true
    }

    /**
     * Results are keyed by ids rather than indices, so reordering examples in the asset keeps
     * them, but renaming an id orphans them.
     */
    private fun solvedKey(moduleId: String, positionId: String): String = "result.$moduleId.$positionId.solved"
    private fun assistedKey(moduleId: String, positionId: String): String = "result.$moduleId.$positionId.assisted"

    companion object {
        const val PREFERENCES_NAME = "learning-v1"
        private const val KEY_CURRENT_MODULE = "current.moduleId"
        private const val KEY_CURRENT_INDEX = "current.exampleIndex"

        /** Reads and parses `lessons-v1.json` from the app assets. */
        fun parseLessons(context: Context): List<LessonModule> {
            // The whole asset is read into memory and use closes the stream. A missing file throws
            // IOException and malformed JSON throws JSONException.
            val json = context.assets.open("lessons-v1.json").bufferedReader().use { it.readText() }
            val modules = JSONObject(json).getJSONArray("modules")
            return List(modules.length()) { moduleIndex ->
                val moduleJson = modules.getJSONObject(moduleIndex)
                val examples = moduleJson.getJSONArray("examples")
                // Any module without exactly two examples throws IllegalArgumentException and
                // aborts the whole parse.
                require(examples.length() == 2) { "Cada módulo debe tener dos ejemplos" }
                val parsedExamples = List(examples.length()) { exampleIndex ->
                    val exampleJson = examples.getJSONObject(exampleIndex)
                    LessonExample(
                        positionId = exampleJson.getString("positionId"),
                        observation = exampleJson.optString("observation"),
                        question = exampleJson.optString("question"),
                    )
                }
                LessonModule(
                    id = moduleJson.getString("id"),
                    title = moduleJson.getString("title"),
                    idea = moduleJson.optString("idea"),
                    whatToObserve = moduleJson.optString("whatToObserve"),
                    reflection = moduleJson.optString("reflection"),
                    examples = parsedExamples,
                    humanReviewPending = moduleJson.optBoolean("humanReviewPending", false),
                )
            }
        }
    }
}
