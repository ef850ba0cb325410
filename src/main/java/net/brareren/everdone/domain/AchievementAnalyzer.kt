package net.brareren.everdone.domain

/** Extracts structured achievement drafts from one free-form essay/description. */
interface AchievementAnalyzer {
    /**
     * A single essay may yield several drafts.
     */
    suspend fun analyze(text: String): List<ImportDraft>
}
