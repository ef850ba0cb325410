/*
 * Holds the parsed achievement suggestions in input order.
 */
package net.brareren.everdone.ai

data class SuggestionResult(
    val achievements: List<AchievementSuggestion>
)
