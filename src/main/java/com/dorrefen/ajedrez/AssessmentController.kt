/*
 * Runs an adaptive chess assessment. It picks unique items from a filtered bank, records moves,
 * hints and skips, adjusts a target difficulty, and produces a recommended level at the end. Each
 * public action changes the one mutable session, writes the whole state as JSON to shared
 * preferences, then rebuilds the Compose `state` and calls `onChange`. The session status moves
 * from intro to in_progress, then alternates between feedback and in_progress until it reaches
 * completed. `restore` resumes a saved session only when its schema version, bank version and
 * fingerprint all match the current bank, and the last valid result is kept across sessions.
 */
package com.dorrefen.ajedrez

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.SecureRandom
import java.util.UUID
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default arguments call `AssessmentBank.load` once for items and once for the schema version.
 * `now` and `seedSource` are the only clock and randomness inputs, so passing fixed functions
 * makes completion times and question order reproducible.
 */
class AssessmentController(
    context: Context,
    items: List<AssessmentItem> = AssessmentBank.load(context).items,
    private val bankVersion: Int = AssessmentBank.load(context).schemaVersion,
    private val excludedSourceIds: Set<String> = emptySet(),
    private val now: () -> Long = System::currentTimeMillis,
    private val seedSource: () -> Long = { SecureRandom().nextLong() }
) {
    private val prefs = context.applicationContext.getSharedPreferences(ASSESSMENT_PREFS, Context.MODE_PRIVATE)
    // Items rejected by `certifyAssessmentItem` are dropped. When ids repeat, `distinctBy` keeps
    // the first occurrence.
    private val allItems = items.filter { certifyAssessmentItem(it) != null }.distinctBy { it.id }
    // Only these items are ever chosen as new questions. `byId` is built from all certified items,
    // so a saved session whose item came from an excluded puzzle still resolves.
    private val eligibleItems = allItems.filterNot { it.sourcePuzzleId in excludedSourceIds }
    private val byId = allItems.associateBy { it.id }
    // The fingerprint is computed over the unfiltered `items`, not the certified list.
    private val bankFingerprint = assessmentFingerprint(bankVersion, items)
    private var session: AssessmentSession? = null
    // Loaded at construction so the intro screen can show the previous profile before `restore` is
    // called.
    private var lastValidResult: AssessmentResult? = readSaved()?.lastValid

    var state by mutableStateOf(makeState("intro", null, poolMessage()))
        private set
    var onChange: (() -> Unit)? = null

    // Returns an empty string when every theme in `ASSESSMENT_THEMES` has at least one eligible
    // item. Otherwise it names the uncovered themes.
    private fun poolMessage(): String {
        if (eligibleItems.isEmpty()) return "No hay ejercicios disponibles para esta evaluación."
        val missingThemes = ASSESSMENT_THEMES.filter { t -> eligibleItems.none { it.theme == t } }
        return if (missingThemes.isEmpty()) "" else "La selección no cubre todos los temas (${missingThemes.joinToString()}); la muestra puede ser insuficiente."
    }

    // A missing preference parses as `{}`, giving version 0 and a blank fingerprint, which
    // `restore` treats as invalid. A failure in a nested object only nulls that field, while a
    // malformed root makes the whole call return null.
    private fun readSaved() = runCatching {
        val root = JSONObject(prefs.getString("state", "{}") ?: "{}")
        val activeSession = root.optJSONObject("activeSession")?.let { runCatching { parseSession(it) }.getOrNull() }
        val validResult = root.optJSONObject("lastValidResult")?.let { runCatching { parseResult(it) }.getOrNull() }
        Saved(
            root.optInt("version"),
            root.optInt("bankVersion"),
            root.optString("bankFingerprint"),
            root.optJSONObject("activeSession") != null,
            activeSession,
            validResult
        )
    }.getOrNull()

    // `activePresent` separates "no session was saved" from "a session was saved but failed to
    // parse". `restore` uses this to choose between the bank-changed message and the pool message.
    private data class Saved(
        val version: Int,
        val bankVersion: Int,
        val fingerprint: String,
        val activePresent: Boolean,
        val active: AssessmentSession?,
        val lastValid: AssessmentResult?
    )

    // With org.json, putting a null value removes the key, so an absent session or result is
    // simply left out. `commit` writes synchronously before the UI is published.
    private fun save() {
        val root = JSONObject()
            .put("version", 2)
            .put("bankVersion", bankVersion)
            .put("bankFingerprint", bankFingerprint)
            .put("activeSession", session?.let { sessionJson(it) })
            .put("lastValidResult", lastValidResult?.let { resultJson(it) })
        prefs.edit().putString("state", root.toString()).commit()
    }

    // Builds the full UI snapshot from the session. The total shown is the larger of the questions
    // already asked and min(max, eligible count): with 10 eligible items and a cap of 15, an
    // unstarted assessment shows 10.
    private fun makeState(status: String, session: AssessmentSession?, message: String): AssessmentState {
        val current = session?.currentItemId?.let(byId::get)
        val answers = session?.answers.orEmpty()
        return AssessmentState(
            status,
            session?.sessionId,
            bankVersion,
            bankFingerprint,
            session?.questionIds?.size ?: 0,
            maxOf(session?.questionIds?.size ?: 0, minOf(ASSESSMENT_MAX_QUESTIONS, eligibleItems.size)),
            current?.let {
                AssessmentPrompt(
                    it.id,
                    it.fen,
                    it.theme,
                    it.difficulty,
                    it.prompt,
                    it.sourcePuzzleId,
                    it.targetSquare
                )
            },
            session?.positionFen ?: current?.fen,
            session?.lastMoveUci,
            session?.hintVisible == true,
            if (session?.hintVisible == true && current != null) current.hint else null,
            session?.currentAssisted == true,
            session?.feedback,
            // answered, assisted, unassisted and skipped counts
            answers.count { it.status != "skipped" },
            answers.count { it.status != "skipped" && it.assisted },
            answers.count { it.status != "skipped" && !it.assisted },
            answers.count { it.status == "skipped" },
            session?.result,
            session?.result,
            lastValidResult,
            lastValidResult,
            message
        )
    }

    // Status falls back to intro when no session exists. Omitting `message` keeps the current one.
    private fun publish(message: String = state.message) {
        state = makeState(session?.status ?: "intro", session, message)
        onChange?.invoke()
    }

    // Themes qualify only while fewer than 3 of their items have been asked and an unused eligible
    // item remains. Only the least-asked qualifying themes are considered; for example, with
    // threat and capture asked once each and other themes unasked, only the unasked themes
    // compete.
    private fun chooseNext(session: AssessmentSession): AssessmentItem? {
        if (session.questionIds.size >= ASSESSMENT_MAX_QUESTIONS) return null
        val themes = ASSESSMENT_THEMES.map { t -> t to session.questionIds.count { byId[it]?.theme == t } }
            .filter { it.second < 3 && eligibleItems.any { item -> item.theme == it.first && item.id !in session.questionIds } }
        if (themes.isEmpty()) return null
        val lowest = themes.minOf { it.second }
        val eligible = themes.filter { it.second == lowest }.map { it.first }
        // The first question is a threat, followed by a capture when it was one
        val forcedFirst = when {
            session.questionIds.isEmpty() -> "threat"
            session.questionIds.size == 1 && byId[session.questionIds.first()]?.theme == "threat" -> "capture"
            else -> null
        }
        // The forced theme is used only if it sits in the least-asked group; otherwise the seeded
        // index picks among `eligible`.
        val theme = forcedFirst?.takeIf { it in eligible }
            ?: eligible[seededIndex(eligible.size, session.seed, session.questionIds.size, 0)]
        val candidates = eligibleItems.filter { it.theme == theme && it.id !in session.questionIds }
        // `candidates` is never empty here, because the theme filter above required an unused
        // eligible item for this theme.
        val distance = candidates.minOf { abs(it.difficulty - session.targetDifficulty) }
        // Sorting by id gives the nearest-difficulty ties a stable order, so the same seed and
        // question count always pick the same item.
        val nearest = candidates.filter { abs(it.difficulty - session.targetDifficulty) == distance }.sortedBy { it.id }
        return nearest[seededIndex(nearest.size, session.seed, session.questionIds.size, 1)]
    }

    // Deterministic index derived from the session seed, the question count and a salt
    private fun seededIndex(size: Int, seed: Long, count: Int, salt: Int): Int {
        if (size <= 1) return 0
        val mixed = (count + 1L) * 1103515245L + seed + (salt + 1L) * 12345L
        return ((mixed.toInt().toUInt().toLong()) % size).toInt()
    }

    // Returns false when no session exists or when no further item can be chosen. In the second
    // case the session is completed first, so callers see the completed state.
    private fun advance(): Boolean {
        val current = session ?: return false
        val item = chooseNext(current) ?: run {
            complete()
            return false
        }
        current.questionIds.add(item.id)
        current.currentItemId = item.id
        current.positionFen = item.fen
        current.lastMoveUci = null
        current.currentAssisted = false
        current.hintVisible = false
        current.feedback = null
        current.status = "in_progress"
        save()
        publish("")
        return true
    }

    // The early return makes repeated calls harmless. The result becomes `lastValidResult` only
    // when `shouldAdoptAssessmentProfile` accepts it, but it is always stored on the session.
    private fun complete() {
        val current = session ?: return
        if (current.status == "completed") return
        val result = recommendAssessmentLevel(current.answers, now())
        if (shouldAdoptAssessmentProfile(result)) lastValidResult = result
        current.status = "completed"
        current.result = result
        current.currentItemId = null
        current.positionFen = null
        current.feedback = null
        save()
        // Completion below the cap happens when themes run out of unused eligible items or hit the
        // three-per-theme limit.
        val insufficient = if (current.questionIds.size < ASSESSMENT_MAX_QUESTIONS) {
            "La selección terminó antes de 15 ejercicios únicos; la muestra disponible puede ser insuficiente."
        } else ""
        publish(insufficient)
    }

    // Replaces `lastValidResult` from storage even when the active session is rejected.
    fun restore(): AssessmentState {
        val loaded = readSaved()
        lastValidResult = loaded?.lastValid
        val saved = loaded?.active
        // The session is accepted only if every question id is unique and still in the bank, the
        // current item exists, and the status is one that `advance` or `complete` can produce.
        val valid = loaded != null &&
            loaded.version == 2 &&
            loaded.bankVersion == bankVersion &&
            loaded.fingerprint == bankFingerprint &&
            saved != null &&
            saved.bankVersion == bankVersion &&
            saved.bankFingerprint == bankFingerprint &&
            saved.questionIds.distinct().size == saved.questionIds.size &&
            saved.questionIds.all(byId::containsKey) &&
            (saved.currentItemId == null || saved.currentItemId in byId) &&
            saved.status in setOf("in_progress", "feedback", "completed")
        if (!valid) {
            session = null
            state = makeState(
                "intro",
                null,
                if (loaded?.activePresent == true) {
                    "La guía cambió y la sesión anterior no se puede reanudar. El último perfil válido se conserva."
                } else {
                    poolMessage()
                }
            )
            // Rewriting storage with `session` null discards the unusable saved session while
            // keeping the last valid result.
            if (loaded?.activePresent == true) save()
        } else {
            session = saved
            var recoveryMessage: String? = null
            val current = saved.currentItemId?.let(byId::get)
            // The exclusion set may differ from when the session was saved. If the unanswered item
            // now comes from an excluded puzzle, its answer is counted as assisted, so it will not
            // move the difficulty.
            if (
                saved.status == "in_progress" &&
                current?.sourcePuzzleId in excludedSourceIds &&
                !saved.currentAssisted
            ) {
                saved.currentAssisted = true
                recoveryMessage = "Esta posición ya apareció en un problema conocido; la respuesta se contará como asistida."
            }
            if (recoveryMessage != null) save()
            publish(recoveryMessage ?: if (saved.status == "completed") "" else
                "Evaluación reanudada desde el último ejercicio guardado.")
        }
        onChange?.invoke()
        return state
    }

    fun startNew(): Boolean {
        // New sessions start only for bank schema version 1, although `restore` accepts any
        // version matching the loaded bank.
        if (eligibleItems.isEmpty() || bankVersion != 1) {
            session = null
            state = makeState("intro", null, poolMessage())
            onChange?.invoke()
            return false
        }
        session = AssessmentSession(
            sessionId = UUID.randomUUID().toString(),
            bankVersion = bankVersion,
            bankFingerprint = bankFingerprint,
            seed = seedSource(),
            questionIds = mutableListOf(),
            answers = mutableListOf(),
            currentItemId = null,
            positionFen = null,
            lastMoveUci = null,
            targetDifficulty = 1,
            correctStreak = 0,
            currentAssisted = false,
            hintVisible = false,
            feedback = null,
            status = "intro",
            result = null
        )
        // The session starts as intro with difficulty 1. `advance` sets the first question and
        // switches it to in_progress, or completes it at once if nothing can be chosen.
        return advance()
    }

    // An illegal move returns false and records nothing, so the player stays on the same item.
    fun answerMove(moveUci: String): Boolean {
        val current = session ?: return false
        if (current.status != "in_progress") return false
        val item = current.currentItemId?.let(byId::get) ?: return false
        val evaluation = evaluateAssessmentMove(item, moveUci)
        if (!evaluation.legal) return false
        val correct = evaluation.correct
        current.answers.add(
            AssessmentAnswer(
                item.id,
                item.theme,
                item.difficulty,
                if (correct) "correct" else "incorrect",
                correct,
                current.currentAssisted,
                moveUci
            )
        )
        current.positionFen = evaluation.positionFen
        current.lastMoveUci = moveUci
        current.feedback = AssessmentFeedback(if (correct) "correct" else "incorrect", moveUci, item.explanation)
        // Only unassisted answers move the difficulty, which stays within 1 to 3. For example,
        // from target 1, two unassisted correct answers give target 2 and reset the streak, and a
        // following wrong answer brings it back to 1.
        if (!current.currentAssisted) {
            if (correct) {
                current.correctStreak += 1
                if (current.correctStreak >= 2) {
                    current.targetDifficulty = minOf(3, current.targetDifficulty + 1)
                    current.correctStreak = 0
                }
            } else {
                current.targetDifficulty = maxOf(1, current.targetDifficulty - 1)
                current.correctStreak = 0
            }
        }
        current.status = "feedback"
        save()
        publish("")
        return true
    }

    // Marking the item assisted before it is answered means `answerMove` will record it as
    // assisted and leave the difficulty and streak untouched.
    fun requestHint(): String? {
        val current = session ?: return null
        if (current.status != "in_progress") return null
        val item = current.currentItemId?.let(byId::get) ?: return null
        current.currentAssisted = true
        current.hintVisible = true
        save()
        publish("")
        return item.hint
    }

    // A skip is stored as unassisted and incorrect with no move, but it does not reset the streak
    // or change the difficulty.
    fun skip(): Boolean {
        val current = session ?: return false
        if (current.status != "in_progress") return false
        val item = current.currentItemId?.let(byId::get) ?: return false
        current.answers.add(AssessmentAnswer(item.id, item.theme, item.difficulty, "skipped", false, false, null))
        current.feedback = AssessmentFeedback("skipped", null, item.explanation)
        current.status = "feedback"
        save()
        publish("")
        return true
    }

    // Only valid after an answer or skip. `advance` may complete the session and return false
    // instead of showing a new item.
    fun continueAssessment(): Boolean {
        if (session?.status != "feedback") return false
        return advance()
    }

    fun exit() = save()

    // Null fields such as `currentItemId` or `result` are left out by `put`, and `parseSession`
    // reads them back as null.
    private fun sessionJson(value: AssessmentSession) = JSONObject()
        .put("sessionId", value.sessionId)
        .put("bankVersion", value.bankVersion)
        .put("bankFingerprint", value.bankFingerprint)
        .put("seed", value.seed)
        .put("questionIds", JSONArray(value.questionIds))
        .put("answers", JSONArray().apply { value.answers.forEach { put(answerJson(it)) } })
        .put("currentItemId", value.currentItemId)
        .put("positionFen", value.positionFen)
        .put("lastMoveUci", value.lastMoveUci)
        .put("targetDifficulty", value.targetDifficulty)
        .put("correctStreak", value.correctStreak)
        .put("currentAssisted", value.currentAssisted)
        .put("hintVisible", value.hintVisible)
        .put("feedback", value.feedback?.let(::feedbackJson))
        .put("status", value.status)
        .put("result", value.result?.let(::resultJson))

    // Required fields read with `getString`, `getInt` or `getLong` throw when missing, and
    // `readSaved` turns that into a null session. Optional strings come back as empty when absent
    // and are mapped to null.
    private fun parseSession(o: JSONObject): AssessmentSession {
        val question = o.getJSONArray("questionIds")
        val answers = o.getJSONArray("answers")
        return AssessmentSession(
            o.getString("sessionId"),
            o.getInt("bankVersion"),
            o.optString("bankFingerprint"),
            o.getLong("seed"),
            MutableList(question.length()) { question.getString(it) },
            MutableList(answers.length()) { parseAnswer(answers.getJSONObject(it)) },
            o.optString("currentItemId").takeIf { it.isNotBlank() },
            o.optString("positionFen").takeIf { it.isNotBlank() },
            o.optString("lastMoveUci").takeIf { it.isNotBlank() },
            o.optInt("targetDifficulty", 1),
            o.optInt("correctStreak"),
            o.optBoolean("currentAssisted"),
            o.optBoolean("hintVisible"),
            o.optJSONObject("feedback")?.let(::parseFeedback),
            o.getString("status"),
            o.optJSONObject("result")?.let(::parseResult)
        )
    }

    private fun answerJson(value: AssessmentAnswer) = JSONObject()
        .put("itemId", value.itemId)
        .put("theme", value.theme)
        .put("difficulty", value.difficulty)
        .put("status", value.status)
        .put("correct", value.correct)
        .put("assisted", value.assisted)
        .put("moveUci", value.moveUci)

    // A skipped answer has no move. Its key is absent, so `optString` returns an empty string,
    // which becomes null again.
    private fun parseAnswer(o: JSONObject) = AssessmentAnswer(
        o.getString("itemId"),
        o.getString("theme"),
        o.getInt("difficulty"),
        o.getString("status"),
        o.getBoolean("correct"),
        o.getBoolean("assisted"),
        o.optString("moveUci").takeIf { it.isNotBlank() }
    )

    private fun feedbackJson(value: AssessmentFeedback) = JSONObject()
        .put("kind", value.kind)
        .put("moveUci", value.moveUci)
        .put("explanation", value.explanation)

    private fun parseFeedback(o: JSONObject) = AssessmentFeedback(
        o.getString("kind"),
        o.optString("moveUci").takeIf { it.isNotBlank() },
        o.getString("explanation")
    )

    private fun resultJson(value: AssessmentResult) = JSONObject()
        .put("recommendedLevel", value.recommendedLevel)
        .put("suggestedLevel", value.suggestedLevel)
        .put("profileId", value.profileId)
        .put("provisional", value.provisional)
        .put("confidence", value.confidence)
        .put("reasons", JSONArray().apply {
            value.reasons.forEach {
                put(
                    JSONObject()
                        .put("theme", it.theme)
                        .put("independentAnswers", it.independentAnswers)
                        .put("correct", it.correct)
                        .put("difficulty3Correct", it.difficulty3Correct)
                )
            }
        })
        .put("assistedCount", value.assistedCount)
        .put("unassistedCount", value.unassistedCount)
        .put("skippedCount", value.skippedCount)
        .put("completedAt", value.completedAt)

    // A missing `reasons` array yields an empty list. A missing `completedAt` or count becomes 0.
    private fun parseResult(o: JSONObject): AssessmentResult {
        val reasons = o.optJSONArray("reasons") ?: JSONArray()
        // `isNull` is true for both an absent key and an explicit JSON null, so a result without a
        // level reads back as null rather than 0.
        fun nullableInt(key: String): Int? =
            if (o.isNull(key)) null else o.optInt(key)
        return AssessmentResult(
            nullableInt("recommendedLevel"),
            nullableInt("suggestedLevel"),
            o.optString("profileId").takeIf { it.isNotBlank() },
            o.optBoolean("provisional"),
            o.optString("confidence"),
            MutableList(reasons.length()) {
                val r = reasons.getJSONObject(it)
                AssessmentReason(r.getString("theme"), r.getInt("independentAnswers"),
                    r.getInt("correct"), r.getInt("difficulty3Correct"))
            },
            o.optInt("assistedCount"),
            o.optInt("unassistedCount"),
            o.optInt("skippedCount"),
            o.optLong("completedAt")
        )
    }
}
