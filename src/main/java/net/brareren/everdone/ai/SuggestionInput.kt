/*
 * Holds one item's title, story, current date, category and skill ids, together with a reference
 * date, an output locale and the available categories and skills.
 */
package net.brareren.everdone.ai

import net.brareren.everdone.domain.AchievementDate

data class SuggestionInput(
    val title: String,
    val story: String,
    val currentDate: AchievementDate?,
    val currentCategoryId: Long?,
    val currentSkillIds: List<Long>,
    val referenceLocalDate: String,
    val outputLocale: String,
    val categories: List<TaxonomyCategory>,
    val skills: List<TaxonomySkill>,
)
