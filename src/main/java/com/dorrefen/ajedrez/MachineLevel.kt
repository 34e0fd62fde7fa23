/*
 * Builds twenty numbered machine levels and maps stored settings onto their numbers. Levels 1–10
 * are beginner entries labelled by a reference Elo, all sharing a 1320 engine target, with a
 * falling alternative-move chance; levels 11–20 are stockfish entries with rising Elo targets and
 * move times. The labels branch on kind, and parse and migrateLegacy return keys of values or
 * null.
 */
package com.dorrefen.ajedrez

data class MachineLevel(
    val number: Int,
    val profileId: String,
    val kind: String,            // "beginner" | "stockfish"
    val eloTarget: Int,
    val referenceElo: Int?,      // estimación de referencia; null en niveles stockfish
    val alternativeMoveChance: Double,
    val depth: Int,
    val moveTimeMs: Long,
    val timeoutMs: Long
) {
    /**
     * Beginner labels show referenceElo, which only those levels set; stockfish labels show
     * eloTarget instead.
     */
    val strengthLabel: String
        get() = if (kind == "beginner") "Inicio · ≈$referenceElo de referencia"
        else "≈$eloTarget Elo objetivo"

    val buttonStrengthLabel: String
        get() = if (kind == "beginner") "Inicio · ≈$referenceElo" else "≈$eloTarget Elo"

    val pickerLabel: String
        get() = if (kind == "beginner") "Nivel $number · ≈$referenceElo\nInicio / referencia"
        else "Nivel $number · ≈$eloTarget\nElo objetivo"

    companion object {
        private val engineTargets = listOf(1320, 1500, 1700, 1900, 2100, 2300, 2500, 2700, 2900, 3190)
        /**
         * Read at the same index as engineTargets, just as alternateChances pairs with
         * referenceTargets, so each pair must keep matching order.
         */
        private val times = listOf(500L, 700L, 900L, 1100L, 1400L, 1700L, 2000L, 2300L, 2700L, 3000L)
        private val referenceTargets = listOf(350, 450, 550, 650, 750, 850, 950, 1050, 1150, 1250)
        private val alternateChances = listOf(0.95, 0.85, 0.75, 0.65, 0.55, 0.45, 0.35, 0.25, 0.15, 0.05)

        val values: Map<Int, MachineLevel> = buildMap {
            // Index i gives level i+1 here and i+11 below; e.g. index 2 yields level 3 (reference
            // 550, chance 0.75) and level 13 (target 1700, 900 ms, 10900 ms timeout).
            referenceTargets.forEachIndexed { index, elo ->
                put(
                    index + 1,
                    MachineLevel(index + 1, "beginner-reference-$elo", "beginner", 1320, elo,
                        alternateChances[index], 30, 500, 10_500)
                )
            }
            engineTargets.forEachIndexed { index, elo ->
                val ms = times[index]
                put(
                    index + 11,
                    MachineLevel(index + 11, "stockfish19-elo-$elo", "stockfish", elo, null, 0.0, 30, ms, ms + 10_000)
                )
            }
        }

        /**
         * Numbers and numeric strings pass only in 1..20; low, medium and high map to 14, 17 and
         * 19.
         */
        fun parse(value: Any?): Int? = when (value) {
            is Number -> value.toInt().takeIf { it in 1..20 }
            is String -> when (value.lowercase()) {
                "low" -> 14
                "medium" -> 17
                "high" -> 19
                else -> value.toIntOrNull()?.takeIf { it in 1..20 }
            }
            else -> null
        }

        /**
         * Legacy values in 1..10 shift by 10 onto stockfish levels: medium gives 17, 3 gives 13,
         * anything else null.
         */
        fun migrateLegacy(value: Any?): Int? = when (value) {
            is Number -> value.toInt().takeIf { it in 1..10 }
            is String -> when (value.lowercase()) {
                "low" -> 4
                "medium" -> 7
                "high" -> 9
                else -> value.toIntOrNull()?.takeIf { it in 1..10 }
            }
            else -> null
        }?.plus(10)
    }
}
