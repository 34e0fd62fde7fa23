/*
 * Builds the assessment bank from a bundled JSON asset, keeping the schema version and the items
 * that parsed.
 */
package com.dorrefen.ajedrez

import android.content.Context
import org.json.JSONObject

data class AssessmentBank(
    val schemaVersion: Int,
    val items: List<AssessmentItem>,
) {
    /**
     * Recomputed on every read from the schema version and items, because it is a getter with no
     * backing field.
     */
    val fingerprint: String get() = assessmentFingerprint(schemaVersion, items)

    companion object {
        fun load(context: Context): AssessmentBank {
            val text = context.assets.open("assessment-items.json").bufferedReader().use { it.readText() }
            val root = JSONObject(text)
            // Unlike a bad row, a missing items array throws here and fails the whole load.
            val array = root.getJSONArray("items")
            // Rows that fail to parse are skipped rather than failing the whole bank.
            val items = (0 until array.length()).mapNotNull { index ->
                runCatching { parseItem(array.getJSONObject(index)) }.getOrNull()
            }
            // A missing or non-integer schemaVersion becomes -1 instead of throwing.
            return AssessmentBank(root.optInt("schemaVersion", -1), items)
        }
    }
}
