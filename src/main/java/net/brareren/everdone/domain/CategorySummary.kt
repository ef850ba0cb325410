/*
 * Groups a category with its ancestor path, achievements and skill summaries, and derives evidence
 * totals from the achievement list.
 */
package net.brareren.everdone.domain

import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.CategoryEntity

data class CategorySummary(
    val category: CategoryEntity,
    val path: List<CategoryEntity>,
    val achievements: List<AchievementEntity>,
    val skills: List<SkillSummary>
) {
    val evidenceCount: Int get() = achievements.size
    /**
     * Recomputed on each read from the achievement dates.
     */
    val firstEvidenceYear: Int? get() = AchievementDate.earliestKnownYear(achievements.map(AchievementEntity::date))
}
