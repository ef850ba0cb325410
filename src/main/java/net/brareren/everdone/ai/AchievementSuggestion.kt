/*
 * Holds a suggested achievement: title and story, plus an optional date, an optional category and
 * a list of skill suggestions.
 */
package net.brareren.everdone.ai

import net.brareren.everdone.domain.AchievementDate

data class AchievementSuggestion(
    val title: String,
    val story: String,
    val date: AchievementDate?,
    val category: CategorySuggestion?,
    val skills: List<SkillSuggestion>,
)
